/*
 * Supplies a VideoCallManager built by the Kotlin module singleton from a Context and a
 * CryptoManager. create keeps both providers without calling them. get resolves the Context, then
 * the CryptoManager, and forwards them to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.VideoCallManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideVideoCallManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideVideoCallManagerFactory implements Factory<VideoCallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private AppModule_ProvideVideoCallManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  /**
   * No manager is stored, so every call resolves both providers and runs the module method again.
   */
  @Override
  public VideoCallManager get() {
    return provideVideoCallManager(contextProvider.get(), cryptoManagerProvider.get());
  }

  public static AppModule_ProvideVideoCallManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider) {
    return new AppModule_ProvideVideoCallManagerFactory(contextProvider, cryptoManagerProvider);
  }

  /**
   * Usable without a factory when both dependencies are at hand. A null result raises a
   * NullPointerException.
   */
  public static VideoCallManager provideVideoCallManager(Context context, CryptoManager cryptoManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideVideoCallManager(context, cryptoManager));
  }
}
