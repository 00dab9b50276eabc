/*
 * Supplies an AudioPlayerManager for a Context. get() takes a Context from the stored provider and
 * passes it to the static method, which calls AppModule.INSTANCE and null-checks the result. No
 * instance is cached here, so every get() asks the module again.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.AudioPlayerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideAudioPlayerManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideAudioPlayerManagerFactory implements Factory<AudioPlayerManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideAudioPlayerManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioPlayerManager get() {
    // The Context is resolved on each call, so a provider that yields a different Context changes
    // what the next call builds.
    return provideAudioPlayerManager(contextProvider.get());
  }

  public static AppModule_ProvideAudioPlayerManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideAudioPlayerManagerFactory(contextProvider);
  }

  /**
   * Callers that already hold a Context can call this directly and skip the factory and its
   * provider.
   */
  public static AudioPlayerManager provideAudioPlayerManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAudioPlayerManager(context));
  }
}
