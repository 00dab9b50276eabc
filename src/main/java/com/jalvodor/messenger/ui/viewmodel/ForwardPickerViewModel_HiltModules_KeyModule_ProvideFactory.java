/*
 * Acts as the Dagger factory for ForwardPickerViewModel's key-set entry. Both get() and provide()
 * delegate to KeyModule.provide(), which returns true, and create() hands out one shared factory
 * instance.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

public final class ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ForwardPickerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class: class initialization builds INSTANCE once, the first time create() reads it.
   */
  private static final class InstanceHolder {
    static final ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
