/*
 * Turns the ScheduledCallViewModel key-set provide method into a Dagger factory that returns the
 * boxed constant. A lazily created singleton serves every create() call, since the factory has no
 * state.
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
public final class ScheduledCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScheduledCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScheduledCallViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class is initialized only when create() first reads INSTANCE, so construction is
  // deferred and happens exactly once.
  private static final class InstanceHolder {
    static final ScheduledCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScheduledCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
