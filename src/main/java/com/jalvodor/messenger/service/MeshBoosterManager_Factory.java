/*
 * Builds MeshBoosterManager objects in two steps. First newInstance runs the constructor with a
 * Context, a MeshNetworkManager and a CrossPlatformMesh. Then get() hands the object to
 * MeshBoosterManager_MembersInjector so that setCryptoManager receives the CryptoManager. All four
 * providers are captured by create() and resolved on each get(). The CryptoManager is not a
 * constructor argument, so it is set only after construction.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MeshBoosterManager_Factory implements Factory<MeshBoosterManager> {
  private final Provider<Context> contextProvider;

  private final Provider<MeshNetworkManager> meshNetworkManagerProvider;

  private final Provider<CrossPlatformMesh> crossPlatformMeshProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private MeshBoosterManager_Factory(Provider<Context> contextProvider,
      Provider<MeshNetworkManager> meshNetworkManagerProvider,
      Provider<CrossPlatformMesh> crossPlatformMeshProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    this.contextProvider = contextProvider;
    this.meshNetworkManagerProvider = meshNetworkManagerProvider;
    this.crossPlatformMeshProvider = crossPlatformMeshProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public MeshBoosterManager get() {
    // The three constructor dependencies are resolved first, and the CryptoManager provider is not
    // touched until the object exists.
    MeshBoosterManager instance = newInstance(contextProvider.get(), meshNetworkManagerProvider.get(), crossPlatformMeshProvider.get());
    // Method injection has to follow construction. A caller that uses newInstance directly gets an
    // object whose setCryptoManager has not yet been called.
    MeshBoosterManager_MembersInjector.injectSetCryptoManager(instance, cryptoManagerProvider.get());
    return instance;
  }

  public static MeshBoosterManager_Factory create(Provider<Context> contextProvider,
      Provider<MeshNetworkManager> meshNetworkManagerProvider,
      Provider<CrossPlatformMesh> crossPlatformMeshProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    return new MeshBoosterManager_Factory(contextProvider, meshNetworkManagerProvider, crossPlatformMeshProvider, cryptoManagerProvider);
  }

  /**
   * This path covers only the constructor arguments, so the caller must inject the CryptoManager
   * separately.
   */
  public static MeshBoosterManager newInstance(Context context,
      MeshNetworkManager meshNetworkManager, CrossPlatformMesh crossPlatformMesh) {
    return new MeshBoosterManager(context, meshNetworkManager, crossPlatformMesh);
  }
}
