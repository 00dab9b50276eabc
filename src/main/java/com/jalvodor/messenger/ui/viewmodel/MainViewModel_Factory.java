/*
 * Builds MainViewModel for Dagger from eight providers, one for each constructor parameter,
 * starting with an Android Context. create() stores the providers, and get() resolves each one and
 * forwards the values to newInstance(), which calls the constructor. Nothing is cached, so each
 * get() yields a separate MainViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import android.content.Context;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.EnhancedCallManager;
import com.jalvodor.messenger.service.MultiDeviceSyncManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Context arrives through a provider like every other dependency; which Context is supplied is
   * decided by its binding, not here.
   */
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  /**
   * Some field names are shorter than their types: meshManager for MeshNetworkManager, and
   * callManager for EnhancedCallManager. create(), the constructor and newInstance() all use these
   * same short names.
   */
  private final Provider<MeshNetworkManager> meshManagerProvider;

  private final Provider<CrossPlatformMesh> crossPlatformMeshProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<EnhancedCallManager> callManagerProvider;

  private final Provider<MultiDeviceSyncManager> multiDeviceSyncManagerProvider;

  private MainViewModel_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider,
      Provider<MeshNetworkManager> meshManagerProvider,
      Provider<CrossPlatformMesh> crossPlatformMeshProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<EnhancedCallManager> callManagerProvider,
      Provider<MultiDeviceSyncManager> multiDeviceSyncManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.meshManagerProvider = meshManagerProvider;
    this.crossPlatformMeshProvider = crossPlatformMeshProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.callManagerProvider = callManagerProvider;
    this.multiDeviceSyncManagerProvider = multiDeviceSyncManagerProvider;
  }

  /**
   * Values are resolved left to right in constructor order. The eight parameter types all differ,
   * so passing them in the wrong order would not compile.
   */
  @Override
  public MainViewModel get() {
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get(), meshManagerProvider.get(), crossPlatformMeshProvider.get(), messageRepositoryProvider.get(), callManagerProvider.get(), multiDeviceSyncManagerProvider.get());
  }

  /**
   * This is the only way to obtain the factory, since the constructor is private. Each provider is
   * stored as given, so a null one fails only when get() reaches it.
   */
  public static MainViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider,
      Provider<MeshNetworkManager> meshManagerProvider,
      Provider<CrossPlatformMesh> crossPlatformMeshProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<EnhancedCallManager> callManagerProvider,
      Provider<MultiDeviceSyncManager> multiDeviceSyncManagerProvider) {
    return new MainViewModel_Factory(contextProvider, cryptoManagerProvider, vpsClientProvider, meshManagerProvider, crossPlatformMeshProvider, messageRepositoryProvider, callManagerProvider, multiDeviceSyncManagerProvider);
  }

  public static MainViewModel newInstance(Context context, CryptoManager cryptoManager,
      VPSClient vpsClient, MeshNetworkManager meshManager, CrossPlatformMesh crossPlatformMesh,
      MessageRepository messageRepository, EnhancedCallManager callManager,
      MultiDeviceSyncManager multiDeviceSyncManager) {
    return new MainViewModel(context, cryptoManager, vpsClient, meshManager, crossPlatformMesh, messageRepository, callManager, multiDeviceSyncManager);
  }
}
