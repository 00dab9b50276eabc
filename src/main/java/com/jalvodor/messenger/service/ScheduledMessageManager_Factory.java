/*
 * Builds ScheduledMessageManager objects. create() keeps a Context provider, and each get()
 * resolves it and passes the Context to newInstance. newInstance calls the constructor, so every
 * call yields a new manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScheduledMessageManager_Factory implements Factory<ScheduledMessageManager> {
  private final Provider<Context> contextProvider;

  private ScheduledMessageManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScheduledMessageManager get() {
    // Only a Context is needed, and it is resolved fresh on each call.
    return newInstance(contextProvider.get());
  }

  public static ScheduledMessageManager_Factory create(Provider<Context> contextProvider) {
    return new ScheduledMessageManager_Factory(contextProvider);
  }

  public static ScheduledMessageManager newInstance(Context context) {
    return new ScheduledMessageManager(context);
  }
}
