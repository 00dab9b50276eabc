/*
 * Records the class name for KeyModule.provide's key-set entry, the same name the BindsModule key
 * holder carries.
 */
package com.jalvodor.messenger.ui.viewmodel;

/**
 * This string must stay equal to the VoiceCallViewModel class name.
 */
public final class VoiceCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.VoiceCallViewModel";

  /**
   * Unused typed field that only anchors the view model type.
   */
  static VoiceCallViewModel keepFieldType;
}
