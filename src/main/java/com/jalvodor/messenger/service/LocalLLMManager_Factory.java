/*
 * Builds LocalLLMManager objects for Dagger. create() stores a Context provider, and each get()
 * resolves it and passes the result to newInstance. newInstance runs the constructor, so every
 * get() call returns a new manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LocalLLMManager_Factory implements Factory<LocalLLMManager> {
  private final Provider<Context> contextProvider;

  private LocalLLMManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalLLMManager get() {
    // The Context is fetched anew on each call, and this factory never caches one.
    return newInstance(contextProvider.get());
  }

  public static LocalLLMManager_Factory create(Provider<Context> contextProvider) {
    return new LocalLLMManager_Factory(contextProvider);
  }

  public static LocalLLMManager newInstance(Context context) {
    return new LocalLLMManager(context);
  }
}
