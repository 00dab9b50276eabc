/*
 * Records the class name for KeyModule.provide's key-set entry, the same name the BindsModule key
 * holder carries.
 */
package com.jalvodor.messenger.ui.viewmodel;

/**
 * This string must stay equal to the WebSessionViewModel class name.
 */
public final class WebSessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.WebSessionViewModel";

  /**
   * Unused typed field that only anchors the view model type.
   */
  static WebSessionViewModel keepFieldType;
}
