/*
 * Registers PeersViewModel with Hilt's ViewModel lookup through a key-set module and a binds
 * module. Both modules use the same class key, so the key set and the map stay in step.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PeersViewModel_HiltModules {
  private PeersViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PeersViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a placeholder true; the class key is what gets recorded.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PeersViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PeersViewModel vm);
  }
}
