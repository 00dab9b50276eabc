package com.jalvodor.messenger.ui.screens;

/**
 * Holds the class name used as the lazy map key for {@link GroupCallViewModel}.
 */
public final class GroupCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the fully qualified class name so both maps use the same key.
   */
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.screens.GroupCallViewModel";

  /**
   * References the type so shrinking keeps the class that the string names.
   */
  static GroupCallViewModel keepFieldType;
}
