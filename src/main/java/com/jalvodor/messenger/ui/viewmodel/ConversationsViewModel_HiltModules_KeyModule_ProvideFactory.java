/*
 * Supplies the key-set marker for ConversationsViewModel through one shared factory instance that
 * forwards to the module method.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

public final class ConversationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true returned by provide.
    return provide();
  }

  public static ConversationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConversationsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Built once, when create first touches this holder class.
   */
  private static final class InstanceHolder {
    static final ConversationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConversationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
