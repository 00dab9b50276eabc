/*
 * Enters WebSessionViewModel into Hilt's view-model lookup with two Dagger map contributions under
 * one LazyClassKey. BindsModule puts the injected view model into the HiltViewModelMap map, and
 * KeyModule puts a boolean into the KeySet map. Since both keys name WebSessionViewModel.class,
 * the class always appears in both maps or in neither.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Groups the two modules that enter WebSessionViewModel into the class-keyed maps.
 */
public final class WebSessionViewModel_HiltModules {
  private WebSessionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps the WebSessionViewModel class key to the concrete view model.
     */
    @Binds
    @IntoMap
    @LazyClassKey(WebSessionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WebSessionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always true; only the presence of the key is used.
     */
    @Provides
    @IntoMap
    @LazyClassKey(WebSessionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
