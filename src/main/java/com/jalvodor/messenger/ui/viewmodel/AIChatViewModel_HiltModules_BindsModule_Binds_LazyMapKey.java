/*
 * Holds the class name string and a type link for the binds map key.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class AIChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.AIChatViewModel";

  static AIChatViewModel keepFieldType;
}
