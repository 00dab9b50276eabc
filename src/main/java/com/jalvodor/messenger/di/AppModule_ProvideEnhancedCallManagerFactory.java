/*
 * Assembles an EnhancedCallManager from eight dependencies: a Context, a VPSClient, a
 * MeshNetworkManager, a CrossPlatformMesh, a CryptoManager, the AppDatabase, a VideoCallManager
 * and a GroupCallManager. The constructor stores only their providers. get() resolves all eight
 * and hands them in a fixed order to the static provideEnhancedCallManager. That method forwards
 * them to AppModule.INSTANCE and throws if the result is null. Since values are fetched at get()
 * time, building the factory itself never triggers creation of the video, group-call or mesh
 * objects.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.EnhancedCallManager;
import com.jalvodor.messenger.service.GroupCallManager;
import com.jalvodor.messenger.service.VideoCallManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideEnhancedCallManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideEnhancedCallManagerFactory implements Factory<EnhancedCallManager> {
  /**
   * Each field holds a provider rather than a value, so no dependency is created until get() runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private final Provider<MeshNetworkManager> meshManagerProvider;

  private final Provider<CrossPlatformMesh> crossPlatformMeshProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<VideoCallManager> videoCallManagerProvider;

  private final Provider<GroupCallManager> groupCallManagerProvider;

  /**
   * Private, so create is the entry point. The eight parameters are assigned one-to-one with no
   * checks, and a null provider only fails later, inside get().
   */
  private AppModule_ProvideEnhancedCallManagerFactory(Provider<Context> contextProvider, Provider<VPSClient> vpsClientProvider, Provider<MeshNetworkManager> meshManagerProvider, Provider<CrossPlatformMesh> crossPlatformMeshProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<AppDatabase> databaseProvider, Provider<VideoCallManager> videoCallManagerProvider, Provider<GroupCallManager> groupCallManagerProvider) {
    this.contextProvider = contextProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.meshManagerProvider = meshManagerProvider;
    this.crossPlatformMeshProvider = crossPlatformMeshProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.databaseProvider = databaseProvider;
    this.videoCallManagerProvider = videoCallManagerProvider;
    this.groupCallManagerProvider = groupCallManagerProvider;
  }

  @Override
  public EnhancedCallManager get() {
    // Arguments are evaluated left to right, so the Context is resolved first and the
    // GroupCallManager last. Every call queries all eight providers again, even if some of them
    // return shared instances.
    return provideEnhancedCallManager(contextProvider.get(), vpsClientProvider.get(), meshManagerProvider.get(), crossPlatformMeshProvider.get(), cryptoManagerProvider.get(), databaseProvider.get(), videoCallManagerProvider.get(), groupCallManagerProvider.get());
  }

  /**
   * The parameter order here, in the constructor and in the static method must stay aligned. Every
   * type is distinct, so a mismatch fails compilation rather than silently swapping dependencies.
   */
  public static AppModule_ProvideEnhancedCallManagerFactory create(Provider<Context> contextProvider, Provider<VPSClient> vpsClientProvider, Provider<MeshNetworkManager> meshManagerProvider, Provider<CrossPlatformMesh> crossPlatformMeshProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<AppDatabase> databaseProvider, Provider<VideoCallManager> videoCallManagerProvider, Provider<GroupCallManager> groupCallManagerProvider) {
    return new AppModule_ProvideEnhancedCallManagerFactory(contextProvider, vpsClientProvider, meshManagerProvider, crossPlatformMeshProvider, cryptoManagerProvider, databaseProvider, videoCallManagerProvider, groupCallManagerProvider);
  }

  public static EnhancedCallManager provideEnhancedCallManager(Context context, VPSClient vpsClient, MeshNetworkManager meshManager, CrossPlatformMesh crossPlatformMesh, CryptoManager cryptoManager, AppDatabase database, VideoCallManager videoCallManager, GroupCallManager groupCallManager) {
    // The null check means a module method that returns null throws here instead of handing a null
    // manager to callers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideEnhancedCallManager(context, vpsClient, meshManager, crossPlatformMesh, cryptoManager, database, videoCallManager, groupCallManager));
  }
}
