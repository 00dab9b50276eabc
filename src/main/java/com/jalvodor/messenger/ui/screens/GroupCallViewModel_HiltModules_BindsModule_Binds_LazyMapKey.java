package com.jalvodor.messenger.ui.screens;

/**
 * Holds the class name used as the lazy map key for {@link GroupCallViewModel}.
 */
public final class GroupCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified class name; renaming or moving the class without changing this
   * breaks the key lookup.
   */
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.screens.GroupCallViewModel";

  /**
   * Keeps a reference to the type so that shrinking does not drop or rename the class behind the
   * string key.
   */
  static GroupCallViewModel keepFieldType;
}
