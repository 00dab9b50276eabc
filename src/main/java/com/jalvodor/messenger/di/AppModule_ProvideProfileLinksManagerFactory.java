/*
 * Supplies a ProfileLinksManager that needs only a Context, by forwarding it to the Kotlin module
 * singleton. get resolves the Context on every call and goes through the static provide method.
 * Callers that already hold a Context can use that method directly.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.ProfileLinksManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideProfileLinksManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideProfileLinksManagerFactory implements Factory<ProfileLinksManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideProfileLinksManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileLinksManager get() {
    return provideProfileLinksManager(contextProvider.get());
  }

  public static AppModule_ProvideProfileLinksManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideProfileLinksManagerFactory(contextProvider);
  }

  /**
   * Throws a NullPointerException rather than returning null when the module yields nothing.
   */
  public static ProfileLinksManager provideProfileLinksManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfileLinksManager(context));
  }
}
