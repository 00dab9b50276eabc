/*
 * Holds the fully qualified name used as the lazy map key for the NLPViewModel binding, with a
 * typed field that ties it to that class.
 */
package com.jalvodor.messenger.ui.viewmodel;

@SuppressWarnings("unused")
public final class NLPViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NLPViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.NLPViewModel";
}
