/*
 * Supplies an AudioRecorderManager built from a Context. get() reads the Context provider and
 * delegates to the static method, which forwards to AppModule.INSTANCE and null-checks the result.
 * Nothing is stored between calls, so any sharing of one recorder has to come from whatever wraps
 * this factory.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.AudioRecorderManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideAudioRecorderManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideAudioRecorderManagerFactory implements Factory<AudioRecorderManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideAudioRecorderManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioRecorderManager get() {
    // A new lookup on the Context provider happens on each get().
    return provideAudioRecorderManager(contextProvider.get());
  }

  public static AppModule_ProvideAudioRecorderManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideAudioRecorderManagerFactory(contextProvider);
  }

  public static AudioRecorderManager provideAudioRecorderManager(Context context) {
    // A null from the module method becomes a NullPointerException here instead of reaching the
    // caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAudioRecorderManager(context));
  }
}
