/*
 * Exposes the key-set entry from GroupCallViewModel_HiltModules.KeyModule as a Factory. create
 * always returns one shared instance, which the nested holder class builds on first access, and
 * get always returns true.
 */
package com.jalvodor.messenger.ui.screens;

import dagger.internal.Factory;

public final class GroupCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupCallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GroupCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
