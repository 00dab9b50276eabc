/*
 * Supplies the key-set marker for BotPortalViewModel through one shared factory instance that
 * forwards to the module method.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

public final class BotPortalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true returned by provide.
    return provide();
  }

  public static BotPortalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BotPortalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Built once, when create first touches this holder class.
   */
  private static final class InstanceHolder {
    static final BotPortalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BotPortalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
