/*
 * Supplies ScreenshotProtectionManager objects. create() stores a Context provider, and each get()
 * resolves it and hands it to newInstance. newInstance runs the constructor, so every call
 * produces a separate manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScreenshotProtectionManager_Factory implements Factory<ScreenshotProtectionManager> {
  private final Provider<Context> contextProvider;

  private ScreenshotProtectionManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScreenshotProtectionManager get() {
    // The Context is fetched on each call, and the factory caches nothing between calls.
    return newInstance(contextProvider.get());
  }

  public static ScreenshotProtectionManager_Factory create(Provider<Context> contextProvider) {
    return new ScreenshotProtectionManager_Factory(contextProvider);
  }

  public static ScreenshotProtectionManager newInstance(Context context) {
    return new ScreenshotProtectionManager(context);
  }
}
