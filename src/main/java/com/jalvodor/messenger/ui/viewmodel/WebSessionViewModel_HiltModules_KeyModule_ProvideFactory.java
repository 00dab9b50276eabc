/*
 * Dagger factory for KeyModule.provide. The static provide() forwards to the module, so callers
 * can reach the value without the factory object. create() returns the single shared
 * InstanceHolder instance.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

/**
 * Stateless factory for the constant entry; all callers share one instance.
 */
public final class WebSessionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true into a Boolean to meet Factory<Boolean>.
    return provide();
  }

  public static WebSessionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WebSessionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom gives lazy, thread-safe creation of the single instance.
   */
  private static final class InstanceHolder {
    static final WebSessionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WebSessionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
