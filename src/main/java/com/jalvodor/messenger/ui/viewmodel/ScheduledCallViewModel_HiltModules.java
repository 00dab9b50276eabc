/*
 * Registers ScheduledCallViewModel with Hilt's ViewModel lookup using two modules. The key-set
 * entry and the map binding share the class key, so the two must stay in step.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ScheduledCallViewModel_HiltModules {
  private ScheduledCallViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ScheduledCallViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Constant true; only the annotated class key is meaningful for the key set.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ScheduledCallViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ScheduledCallViewModel vm);
  }
}
