/*
 * Stores the lazy class key string for GroupChatViewModel beside a static field of that type.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class GroupChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupChatViewModel keepFieldType;
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel";
}
