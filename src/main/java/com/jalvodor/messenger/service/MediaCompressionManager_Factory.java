/*
 * Supplies MediaCompressionManager objects. create() keeps a Context provider, and each get()
 * resolves it and hands the Context to newInstance. newInstance runs the constructor, so every
 * call returns a separate manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaCompressionManager_Factory implements Factory<MediaCompressionManager> {
  private final Provider<Context> contextProvider;

  private MediaCompressionManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaCompressionManager get() {
    // The only dependency is a Context, resolved fresh on each call.
    return newInstance(contextProvider.get());
  }

  public static MediaCompressionManager_Factory create(Provider<Context> contextProvider) {
    return new MediaCompressionManager_Factory(contextProvider);
  }

  public static MediaCompressionManager newInstance(Context context) {
    return new MediaCompressionManager(context);
  }
}
