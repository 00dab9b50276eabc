/*
 * Stores the lazy class key string for GroupsViewModel beside a static field of that type.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class GroupsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GroupsViewModel keepFieldType;
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.GroupsViewModel";
}
