/*
 * Exposes the PeersViewModel key-set provide method as a Dagger factory. get() boxes the constant
 * returned by KeyModule.provide(), and a single stateless instance is shared through a lazy
 * holder.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PeersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PeersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PeersViewModel_HiltModules.KeyModule.provide();
  }

  // The nested holder class defers construction until the first create() call, and class
  // initialization guarantees a single instance.
  private static final class InstanceHolder {
    static final PeersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PeersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
