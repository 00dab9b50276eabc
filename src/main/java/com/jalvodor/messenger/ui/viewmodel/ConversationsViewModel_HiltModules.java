/*
 * Registers ConversationsViewModel under one class key in two maps. BindsModule puts the injected
 * view model into the ViewModel map qualified by HiltViewModelMap, and KeyModule adds an entry for
 * the same key to the key-set map.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConversationsViewModel_HiltModules {
  private ConversationsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ConversationsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ConversationsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConversationsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The key is what this entry contributes; its value is always true.
      return true;
    }
  }
}
