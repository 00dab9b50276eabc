/*
 * Supplies an NLPManager built by the Kotlin module singleton from a Context and a
 * LocalLLMManager. The LocalLLMManager comes from its own binding. get resolves the Context, then
 * requests a LocalLLMManager from that binding, and only then runs the module method through the
 * static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.LocalLLMManager;
import com.jalvodor.messenger.service.NLPManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideNLPManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideNLPManagerFactory implements Factory<NLPManager> {
  private final Provider<Context> contextProvider;

  /**
   * Read inside get rather than at construction, so a LocalLLMManager is not requested until an
   * NLPManager is actually needed.
   */
  private final Provider<LocalLLMManager> localLLMManagerProvider;

  private AppModule_ProvideNLPManagerFactory(Provider<Context> contextProvider, Provider<LocalLLMManager> localLLMManagerProvider) {
    this.contextProvider = contextProvider;
    this.localLLMManagerProvider = localLLMManagerProvider;
  }

  @Override
  public NLPManager get() {
    return provideNLPManager(contextProvider.get(), localLLMManagerProvider.get());
  }

  public static AppModule_ProvideNLPManagerFactory create(Provider<Context> contextProvider, Provider<LocalLLMManager> localLLMManagerProvider) {
    return new AppModule_ProvideNLPManagerFactory(contextProvider, localLLMManagerProvider);
  }

  public static NLPManager provideNLPManager(Context context, LocalLLMManager localLLMManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNLPManager(context, localLLMManager));
  }
}
