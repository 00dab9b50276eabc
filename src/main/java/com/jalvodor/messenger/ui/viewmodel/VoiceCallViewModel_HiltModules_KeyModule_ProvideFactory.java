/*
 * Dagger factory for KeyModule.provide. The static provide() forwards to the module, so callers
 * can reach the value without the factory object. create() hands out the one shared InstanceHolder
 * instance.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

/**
 * Stateless factory for the constant entry; all callers share one instance.
 */
public final class VoiceCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true into a Boolean to meet Factory<Boolean>.
    return provide();
  }

  public static VoiceCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VoiceCallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom gives lazy, thread-safe creation of the single instance.
   */
  private static final class InstanceHolder {
    static final VoiceCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VoiceCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
