/*
 * Builds VideoCallManager objects from a Context provider and a CryptoManager provider. create
 * only stores the two providers. Each get reads both and hands them to newInstance, which calls
 * the constructor, so each get yields a new manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.network.encryption.CryptoManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VideoCallManager_Factory implements Factory<VideoCallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private VideoCallManager_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public VideoCallManager get() {
    // Context is read before CryptoManager, in the same order as the constructor's parameters.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get());
  }

  public static VideoCallManager_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    return new VideoCallManager_Factory(contextProvider, cryptoManagerProvider);
  }

  public static VideoCallManager newInstance(Context context, CryptoManager cryptoManager) {
    return new VideoCallManager(context, cryptoManager);
  }
}
