/*
 * Declares the two Dagger modules that make GroupChatViewModel available to Hilt's ViewModel
 * lookup. KeyModule contributes true under the class's lazy key to the key-set map, and
 * BindsModule binds GroupChatViewModel as a ViewModel under that same key.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupChatViewModel_HiltModules {
  private GroupChatViewModel_HiltModules() {}

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(GroupChatViewModel.class)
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
    @LazyClassKey(GroupChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(GroupChatViewModel vm);
  }
}
