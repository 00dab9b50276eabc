/*
 * Holds the key name for KeyModule's entry, the same class name as BindsModule's key, so both
 * entries resolve to one view model.
 */
package com.jalvodor.messenger.ui.viewmodel;

/**
 * This string must stay equal to the VideoCallViewModel class name.
 */
public final class VideoCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.VideoCallViewModel";

  /**
   * Unused typed field that only anchors the view model type.
   */
  static VideoCallViewModel keepFieldType;
}
