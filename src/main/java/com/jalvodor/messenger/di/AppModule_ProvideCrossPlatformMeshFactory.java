/*
 * Supplies a CrossPlatformMesh for a Context. get() pulls a Context from its provider and passes
 * it through the static method to AppModule.INSTANCE, rejecting a null result. Because no mesh is
 * cached here, each get() may produce a separate mesh unless the module method itself returns a
 * shared one.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideCrossPlatformMesh}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideCrossPlatformMeshFactory implements Factory<CrossPlatformMesh> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideCrossPlatformMeshFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CrossPlatformMesh get() {
    // The Context is taken fresh from its provider on every call.
    return provideCrossPlatformMesh(contextProvider.get());
  }

  public static AppModule_ProvideCrossPlatformMeshFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideCrossPlatformMeshFactory(contextProvider);
  }

  public static CrossPlatformMesh provideCrossPlatformMesh(Context context) {
    // checkNotNullFromProvides throws if the module hands back null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCrossPlatformMesh(context));
  }
}
