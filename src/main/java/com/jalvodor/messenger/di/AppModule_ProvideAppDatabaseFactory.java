/*
 * Supplies an AppDatabase for a Context by handing the Context to the Kotlin AppModule singleton.
 * get() reads the Context from its provider and passes it to the static provideAppDatabase, which
 * rejects a null result. The factory keeps no database of its own, so each get() runs the module
 * method again.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.data.local.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideAppDatabase}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideAppDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    // The Context is fetched on every call rather than once at construction.
    return provideAppDatabase(contextProvider.get());
  }

  public static AppModule_ProvideAppDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideAppDatabaseFactory(contextProvider);
  }

  public static AppDatabase provideAppDatabase(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
    // callers never see null here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAppDatabase(context));
  }
}
