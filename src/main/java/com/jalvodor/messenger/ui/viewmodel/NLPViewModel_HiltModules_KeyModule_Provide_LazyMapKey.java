/*
 * Names NLPViewModel as the lazy map key for the key-set entry, separately from the binds entry.
 */
package com.jalvodor.messenger.ui.viewmodel;

@SuppressWarnings("unused")
public final class NLPViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NLPViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.NLPViewModel";
}
