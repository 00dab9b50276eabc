/*
 * Registers NLPViewModel with Hilt's ViewModel lookup through two Dagger modules. KeyModule adds
 * the class key to the key set, and BindsModule maps that same key to the injected instance, so
 * both entries must name the same class.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NLPViewModel_HiltModules {
  private NLPViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NLPViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true carries no meaning of its own; only the map key attached by the
      // annotations counts.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NLPViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NLPViewModel vm);
  }
}
