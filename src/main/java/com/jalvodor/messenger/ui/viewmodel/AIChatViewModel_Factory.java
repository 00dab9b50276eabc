/*
 * Creates AIChatViewModel instances for Dagger from three providers: an application Context, the
 * NLP manager and the local LLM manager. create stores the providers once. Each get() then takes
 * one value from every provider and passes them to newInstance, which calls the constructor.
 */
package com.jalvodor.messenger.ui.viewmodel;

import android.content.Context;

import com.jalvodor.messenger.service.LocalLLMManager;
import com.jalvodor.messenger.service.NLPManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AIChatViewModel_Factory implements Factory<AIChatViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<NLPManager> nlpManagerProvider;

  private final Provider<LocalLLMManager> localLLMManagerProvider;

  /**
   * Private, so create is the only way to build this factory.
   */
  private AIChatViewModel_Factory(Provider<Context> appContextProvider,
      Provider<NLPManager> nlpManagerProvider, Provider<LocalLLMManager> localLLMManagerProvider) {
    this.appContextProvider = appContextProvider;
    this.nlpManagerProvider = nlpManagerProvider;
    this.localLLMManagerProvider = localLLMManagerProvider;
  }

  @Override
  public AIChatViewModel get() {
    // Providers are read left to right in parameter order, and every call builds a new view model.
    return newInstance(appContextProvider.get(), nlpManagerProvider.get(), localLLMManagerProvider.get());
  }

  public static AIChatViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<NLPManager> nlpManagerProvider, Provider<LocalLLMManager> localLLMManagerProvider) {
    return new AIChatViewModel_Factory(appContextProvider, nlpManagerProvider, localLLMManagerProvider);
  }

  public static AIChatViewModel newInstance(Context appContext, NLPManager nlpManager,
      LocalLLMManager localLLMManager) {
    return new AIChatViewModel(appContext, nlpManager, localLLMManager);
  }
}
