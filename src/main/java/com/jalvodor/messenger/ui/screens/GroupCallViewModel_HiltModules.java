/*
 * Registers GroupCallViewModel with Hilt's view model maps. BindsModule adds the view model as a
 * ViewModel under its class key. KeyModule adds the same class key to the key set with the value
 * true, so both maps share matching lazy class keys.
 */
package com.jalvodor.messenger.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupCallViewModel_HiltModules {
  private GroupCallViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupCallViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(GroupCallViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupCallViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The entry's key carries the registration; the value is a constant.
      return true;
    }
  }
}
