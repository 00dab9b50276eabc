package com.jalvodor.messenger.ui.screens;

/**
 * Holds the class name used as the lazy map key for {@link ScheduledMessageViewModel}.
 */
public final class ScheduledMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Has to match the class's fully qualified name exactly, or the lazy key cannot be resolved
   * after a rename.
   */
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.screens.ScheduledMessageViewModel";

  /**
   * A field of this type keeps shrinking from removing the class the string names.
   */
  static ScheduledMessageViewModel keepFieldType;
}
