/*
 * Obtains a GroupDao from the AppDatabase. get() resolves the database provider and passes the
 * result through the static provideGroupDao to AppModule.INSTANCE, rejecting a null DAO. Getting a
 * DAO therefore forces the database to be resolved first, on every call.
 */
package com.jalvodor.messenger.di;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.data.local.GroupDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideGroupDao}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideGroupDaoFactory implements Factory<GroupDao> {
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideGroupDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public GroupDao get() {
    // The database is looked up again on each get(), so the DAO's source follows whatever the
    // database provider currently returns.
    return provideGroupDao(databaseProvider.get());
  }

  public static AppModule_ProvideGroupDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideGroupDaoFactory(databaseProvider);
  }

  public static GroupDao provideGroupDao(AppDatabase database) {
    // A null DAO from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideGroupDao(database));
  }
}
