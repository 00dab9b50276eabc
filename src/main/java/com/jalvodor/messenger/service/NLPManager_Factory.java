/*
 * Supplies NLPManager objects. Each get() resolves a Context and a LocalLLMManager from the
 * providers stored by create() and passes them to newInstance, which calls the constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NLPManager_Factory implements Factory<NLPManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalLLMManager> localLLMManagerProvider;

  private NLPManager_Factory(Provider<Context> contextProvider,
      Provider<LocalLLMManager> localLLMManagerProvider) {
    this.contextProvider = contextProvider;
    this.localLLMManagerProvider = localLLMManagerProvider;
  }

  @Override
  public NLPManager get() {
    // The LocalLLMManager is whatever its provider returns at this moment, and this factory keeps
    // no reference to it between calls.
    return newInstance(contextProvider.get(), localLLMManagerProvider.get());
  }

  public static NLPManager_Factory create(Provider<Context> contextProvider,
      Provider<LocalLLMManager> localLLMManagerProvider) {
    return new NLPManager_Factory(contextProvider, localLLMManagerProvider);
  }

  public static NLPManager newInstance(Context context, LocalLLMManager localLLMManager) {
    return new NLPManager(context, localLLMManager);
  }
}
