/*
 * Builds ProfileLinksManager objects for Dagger. create() stores a Context provider, and each
 * get() resolves it and passes it to newInstance. newInstance runs the constructor, so every call
 * returns a new manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileLinksManager_Factory implements Factory<ProfileLinksManager> {
  private final Provider<Context> contextProvider;

  private ProfileLinksManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileLinksManager get() {
    // The Context is looked up on each call, and the factory holds no other state.
    return newInstance(contextProvider.get());
  }

  public static ProfileLinksManager_Factory create(Provider<Context> contextProvider) {
    return new ProfileLinksManager_Factory(contextProvider);
  }

  public static ProfileLinksManager newInstance(Context context) {
    return new ProfileLinksManager(context);
  }
}
