/*
 * Acts as the Dagger factory for GroupsViewModel's key-set entry. get() boxes the true returned by
 * KeyModule.provide(), and create() returns one shared instance.
 */
package com.jalvodor.messenger.ui.viewmodel;

import dagger.internal.Factory;

public final class GroupsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class: INSTANCE is created once, on the first create() call.
   */
  private static final class InstanceHolder {
    static final GroupsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
