/*
 * Supplies the lazy map key name for the ScheduledCallViewModel key-set entry, typed to that class
 * through a static field.
 */
package com.jalvodor.messenger.ui.viewmodel;

@SuppressWarnings("unused")
public final class ScheduledCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ScheduledCallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.ScheduledCallViewModel";
}
