/*
 * Two Dagger modules register VideoCallViewModel under a lazy class key. BindsModule enters the
 * view model into the Hilt view-model map, and KeyModule enters a boolean under the same key into
 * the key set.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Groups the two modules that enter VideoCallViewModel into the class-keyed maps.
 */
public final class VideoCallViewModel_HiltModules {
  /**
   * No instances; only the nested modules are used.
   */
  private VideoCallViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps the VideoCallViewModel class key to the concrete view model.
     */
    @Binds
    @IntoMap
    @LazyClassKey(VideoCallViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VideoCallViewModel vm);
  }

  /**
   * Its key must name the same class as BindsModule's, or the two entries won't match.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always true; only the presence of the key is used.
     */
    @Provides
    @IntoMap
    @LazyClassKey(VideoCallViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
