/*
 * Registers ForwardPickerViewModel with Hilt's ViewModel lookup through two Dagger modules.
 * KeyModule adds a true entry to the key-set map under the class's lazy key. BindsModule maps that
 * same key to the injected ForwardPickerViewModel, typed as a ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ForwardPickerViewModel_HiltModules {
  private ForwardPickerViewModel_HiltModules() {}

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(ForwardPickerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ForwardPickerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ForwardPickerViewModel vm);
  }
}
