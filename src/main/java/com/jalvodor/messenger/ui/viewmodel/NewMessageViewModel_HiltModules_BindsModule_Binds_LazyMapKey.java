/*
 * Keeps the lazy map key name for the NewMessageViewModel binds entry, typed to that class through
 * an unassigned field.
 */
package com.jalvodor.messenger.ui.viewmodel;

@SuppressWarnings("unused")
public final class NewMessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NewMessageViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.NewMessageViewModel";
}
