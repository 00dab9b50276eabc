/*
 * Supplies an IPFSCleanupService for a Context. get() takes the Context from its provider and
 * hands it through the static method to AppModule.INSTANCE, then rejects a null result. No service
 * is cached here, so repeated get() calls all run the module method again.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.ipfs.IPFSCleanupService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideIPFSCleanupService}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideIPFSCleanupServiceFactory implements Factory<IPFSCleanupService> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideIPFSCleanupServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IPFSCleanupService get() {
    // The Context is resolved anew on every call.
    return provideIPFSCleanupService(contextProvider.get());
  }

  public static AppModule_ProvideIPFSCleanupServiceFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideIPFSCleanupServiceFactory(contextProvider);
  }

  /**
   * Callers holding a Context can call this directly. A null return from the module still throws a
   * NullPointerException.
   */
  public static IPFSCleanupService provideIPFSCleanupService(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIPFSCleanupService(context));
  }
}
