/*
 * Stores the lazy class key string for MapViewModel beside a static field of that type.
 */
package com.jalvodor.messenger.ui.viewmodel;

public final class MapViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MapViewModel keepFieldType;
  public static String lazyClassKeyName = "com.jalvodor.messenger.ui.viewmodel.MapViewModel";
}
