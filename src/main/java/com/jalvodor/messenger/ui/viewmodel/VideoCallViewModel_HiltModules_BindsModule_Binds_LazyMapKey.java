/*
 * Holds the name under which BindsModule's entry is keyed; it must equal VideoCallViewModel's
 * fully qualified class name.
 */
package com.jalvodor.messenger.ui.viewmodel;

/**
 * Class name kept as a string so the key can be matched without loading the class.
 */
public final class VideoCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.VideoCallViewModel";

  /**
   * Never assigned; it keeps the VideoCallViewModel type referenced from this key holder.
   */
  static VideoCallViewModel keepFieldType;
}
