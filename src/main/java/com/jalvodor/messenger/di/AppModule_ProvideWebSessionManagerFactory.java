/*
 * Supplies a WebSessionManager built by the Kotlin module singleton from a Context and a
 * CryptoManager, the same inputs as the video call binding. create stores the providers once. Each
 * get resolves the Context, then the CryptoManager, and hands them to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.web.WebSessionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideWebSessionManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideWebSessionManagerFactory implements Factory<WebSessionManager> {
  private final Provider<Context> contextProvider;

  /**
   * Read only inside get, so a CryptoManager is requested on each call, not when the factory is
   * created.
   */
  private final Provider<CryptoManager> cryptoManagerProvider;

  private AppModule_ProvideWebSessionManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public WebSessionManager get() {
    return provideWebSessionManager(contextProvider.get(), cryptoManagerProvider.get());
  }

  public static AppModule_ProvideWebSessionManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider) {
    return new AppModule_ProvideWebSessionManagerFactory(contextProvider, cryptoManagerProvider);
  }

  /**
   * A null from the module is rejected with a NullPointerException.
   */
  public static WebSessionManager provideWebSessionManager(Context context, CryptoManager cryptoManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWebSessionManager(context, cryptoManager));
  }
}
