package com.jalvodor.messenger.ui.screens;

/**
 * Holds the class name used as the lazy map key for {@link ScheduledMessageViewModel}.
 */
public final class ScheduledMessageViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the binds-side key string and the real class name, or the two map entries diverge.
   */
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.screens.ScheduledMessageViewModel";

  /**
   * Keeps the class referenced so shrinking preserves the type named by the key string.
   */
  static ScheduledMessageViewModel keepFieldType;
}
