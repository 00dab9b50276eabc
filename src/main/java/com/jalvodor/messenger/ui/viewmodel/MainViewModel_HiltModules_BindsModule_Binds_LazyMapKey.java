/*
 * Stores the lazy class key string for MainViewModel beside a static field of that type.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MainViewModel keepFieldType;
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.MainViewModel";
}
