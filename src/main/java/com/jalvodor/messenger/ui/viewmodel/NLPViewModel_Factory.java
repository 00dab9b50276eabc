/*
 * Builds NLPViewModel for Dagger from a single NLPManager provider. Each get() resolves the
 * provider and passes the result through newInstance() to the constructor, so every call creates a
 * new ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.service.NLPManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NLPViewModel_Factory implements Factory<NLPViewModel> {
  private final Provider<NLPManager> nlpManagerProvider;

  private NLPViewModel_Factory(Provider<NLPManager> nlpManagerProvider) {
    this.nlpManagerProvider = nlpManagerProvider;
  }

  @Override
  public NLPViewModel get() {
    return newInstance(nlpManagerProvider.get());
  }

  public static NLPViewModel_Factory create(Provider<NLPManager> nlpManagerProvider) {
    return new NLPViewModel_Factory(nlpManagerProvider);
  }

  public static NLPViewModel newInstance(NLPManager nlpManager) {
    return new NLPViewModel(nlpManager);
  }
}
