/*
 * Assembles a MeshNetworkManager from a Context, a CryptoManager and a CrossPlatformMesh by
 * calling the Kotlin module singleton. create stores the three providers once. Every get resolves
 * all three in that order and passes them to the static provide method, which rejects a null
 * result. The factory keeps no instance of its own, so each get yields whatever the module method
 * returns for that call.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMeshNetworkManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMeshNetworkManagerFactory implements Factory<MeshNetworkManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<CrossPlatformMesh> crossPlatformMeshProvider;

  private AppModule_ProvideMeshNetworkManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<CrossPlatformMesh> crossPlatformMeshProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.crossPlatformMeshProvider = crossPlatformMeshProvider;
  }

  @Override
  public MeshNetworkManager get() {
    // All three dependencies are resolved before the module method runs. If any provider throws,
    // no MeshNetworkManager is built and the providers after it in the argument list are not
    // called.
    return provideMeshNetworkManager(contextProvider.get(), cryptoManagerProvider.get(), crossPlatformMeshProvider.get());
  }

  public static AppModule_ProvideMeshNetworkManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<CrossPlatformMesh> crossPlatformMeshProvider) {
    return new AppModule_ProvideMeshNetworkManagerFactory(contextProvider, cryptoManagerProvider, crossPlatformMeshProvider);
  }

  public static MeshNetworkManager provideMeshNetworkManager(Context context, CryptoManager cryptoManager, CrossPlatformMesh crossPlatformMesh) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMeshNetworkManager(context, cryptoManager, crossPlatformMesh));
  }
}
