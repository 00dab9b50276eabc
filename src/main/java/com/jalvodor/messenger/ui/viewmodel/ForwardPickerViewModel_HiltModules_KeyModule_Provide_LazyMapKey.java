/*
 * Stores the class-name string used as ForwardPickerViewModel's lazy class key, beside a static
 * field of that ViewModel type.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class ForwardPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ForwardPickerViewModel keepFieldType;
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.ForwardPickerViewModel";
}
