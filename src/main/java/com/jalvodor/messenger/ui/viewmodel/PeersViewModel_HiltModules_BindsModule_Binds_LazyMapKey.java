/*
 * Gives the lazy map key name for the PeersViewModel binds entry, with a field typed to that
 * class.
 */
package com.jalvodor.messenger.ui.viewmodel;

@SuppressWarnings("unused")
public final class PeersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PeersViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.PeersViewModel";
}
