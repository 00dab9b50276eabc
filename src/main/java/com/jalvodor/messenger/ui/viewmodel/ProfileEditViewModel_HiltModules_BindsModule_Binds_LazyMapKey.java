/*
 * Stores the lazy map key name for the ProfileEditViewModel binds entry, tied to that class by an
 * unassigned typed field.
 */
package com.jalvodor.messenger.ui.viewmodel;

@SuppressWarnings("unused")
public final class ProfileEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileEditViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.ProfileEditViewModel";
}
