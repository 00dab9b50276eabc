/*
 * Acts as the Dagger factory for MapViewModel's key-set entry. get() boxes the true from
 * KeyModule.provide(), and create() returns one shared instance.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

public final class MapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MapViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class: INSTANCE is built once, on the first create() call.
   */
  private static final class InstanceHolder {
    static final MapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
