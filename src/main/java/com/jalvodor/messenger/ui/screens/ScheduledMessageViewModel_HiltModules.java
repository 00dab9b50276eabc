/*
 * Registers ScheduledMessageViewModel with Hilt. BindsModule places the view model into the
 * ViewModel map under its class key, and KeyModule adds the same class key to the key set with the
 * value true. The private constructors keep these holder classes from being instantiated outside
 * the class.
 */
package com.jalvodor.messenger.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ScheduledMessageViewModel_HiltModules {
  private ScheduledMessageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ScheduledMessageViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ScheduledMessageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ScheduledMessageViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
