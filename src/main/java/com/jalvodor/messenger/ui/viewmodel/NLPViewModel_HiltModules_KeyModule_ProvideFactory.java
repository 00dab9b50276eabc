/*
 * Wraps the NLPViewModel key-set provide method as a Dagger factory that delegates to
 * KeyModule.provide(). Because the factory keeps no state, create() hands out one shared instance.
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
public final class NLPViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NLPViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NLPViewModel_HiltModules.KeyModule.provide();
  }

  // Holder idiom: INSTANCE is built the first time create() touches this class, and JVM class
  // initialization makes that happen once and thread-safely.
  private static final class InstanceHolder {
    static final NLPViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NLPViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
