/*
 * Builds PeersViewModel for Dagger from a mesh manager provider and a cross-platform mesh
 * provider. create() stores both providers, and get() reads each one and passes the values to
 * newInstance, which calls the constructor directly. No state besides the providers is kept.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PeersViewModel_Factory implements Factory<PeersViewModel> {
  private final Provider<MeshNetworkManager> meshManagerProvider;

  private final Provider<CrossPlatformMesh> crossPlatformMeshProvider;

  private PeersViewModel_Factory(Provider<MeshNetworkManager> meshManagerProvider,
      Provider<CrossPlatformMesh> crossPlatformMeshProvider) {
    this.meshManagerProvider = meshManagerProvider;
    this.crossPlatformMeshProvider = crossPlatformMeshProvider;
  }

  @Override
  public PeersViewModel get() {
    // The mesh manager is read before the cross-platform mesh, matching the constructor's
    // parameter order; a new ViewModel results on every call.
    return newInstance(meshManagerProvider.get(), crossPlatformMeshProvider.get());
  }

  public static PeersViewModel_Factory create(Provider<MeshNetworkManager> meshManagerProvider,
      Provider<CrossPlatformMesh> crossPlatformMeshProvider) {
    return new PeersViewModel_Factory(meshManagerProvider, crossPlatformMeshProvider);
  }

  // Lets callers that already hold both dependencies build the ViewModel without going through
  // providers.
  public static PeersViewModel newInstance(MeshNetworkManager meshManager,
      CrossPlatformMesh crossPlatformMesh) {
    return new PeersViewModel(meshManager, crossPlatformMesh);
  }
}
