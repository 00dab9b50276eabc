/*
 * Supplies SafetyNumberManager objects. create() captures a Context provider and a CryptoManager
 * provider. Each get() resolves both and forwards them to newInstance, which calls the
 * constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.network.encryption.CryptoManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SafetyNumberManager_Factory implements Factory<SafetyNumberManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private SafetyNumberManager_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public SafetyNumberManager get() {
    // The CryptoManager is resolved after the Context, in argument order. The resulting manager is
    // a new object on each call, while the CryptoManager is whatever its provider returns.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get());
  }

  public static SafetyNumberManager_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    return new SafetyNumberManager_Factory(contextProvider, cryptoManagerProvider);
  }

  public static SafetyNumberManager newInstance(Context context, CryptoManager cryptoManager) {
    return new SafetyNumberManager(context, cryptoManager);
  }
}
