/*
 * Builds WallpaperManager objects from a single Context provider: create stores it, and each get
 * reads the provider once and passes the Context to newInstance, which constructs a new manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WallpaperManager_Factory implements Factory<WallpaperManager> {
  private final Provider<Context> contextProvider;

  private WallpaperManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WallpaperManager get() {
    return newInstance(contextProvider.get());
  }

  public static WallpaperManager_Factory create(Provider<Context> contextProvider) {
    return new WallpaperManager_Factory(contextProvider);
  }

  public static WallpaperManager newInstance(Context context) {
    return new WallpaperManager(context);
  }
}
