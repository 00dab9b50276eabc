/*
 * Holds the class name string and a type link for the key-set map key.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class AIChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.AIChatViewModel";

  static AIChatViewModel keepFieldType;
}
