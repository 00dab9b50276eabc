/*
 * Assembles a GroupManager from a Context, a CryptoManager, a VPSClient, a CrossPlatformMesh and a
 * BotManager. Only their providers are stored. get() resolves all five and passes them to the
 * static provideGroupManager, which delegates to AppModule.INSTANCE and rejects null. Obtaining a
 * GroupManager therefore also resolves a BotManager, which in turn has dependencies of its own
 * through its own factory.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.BotManager;
import com.jalvodor.messenger.service.GroupManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideGroupManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideGroupManagerFactory implements Factory<GroupManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private final Provider<CrossPlatformMesh> crossPlatformMeshProvider;

  /**
   * Resolving this provider may build a BotManager and, through it, a database, VPSClient and
   * CryptoManager, all during GroupManager's get().
   */
  private final Provider<BotManager> botManagerProvider;

  private AppModule_ProvideGroupManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider, Provider<CrossPlatformMesh> crossPlatformMeshProvider, Provider<BotManager> botManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.crossPlatformMeshProvider = crossPlatformMeshProvider;
    this.botManagerProvider = botManagerProvider;
  }

  @Override
  public GroupManager get() {
    // Arguments are evaluated left to right: Context, CryptoManager, VPSClient, CrossPlatformMesh,
    // then BotManager. The CryptoManager and VPSClient fetched here are separate lookups from any
    // the BotManager provider makes, so whether they are the same objects depends on how those
    // providers are scoped.
    return provideGroupManager(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get(), crossPlatformMeshProvider.get(), botManagerProvider.get());
  }

  public static AppModule_ProvideGroupManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider, Provider<CrossPlatformMesh> crossPlatformMeshProvider, Provider<BotManager> botManagerProvider) {
    // The constructor is private, so this is the only way to create the factory. The argument
    // order must match the constructor's.
    return new AppModule_ProvideGroupManagerFactory(contextProvider, cryptoManagerProvider, vpsClientProvider, crossPlatformMeshProvider, botManagerProvider);
  }

  public static GroupManager provideGroupManager(Context context, CryptoManager cryptoManager, VPSClient vpsClient, CrossPlatformMesh crossPlatformMesh, BotManager botManager) {
    // If the module returns null, a NullPointerException is thrown here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideGroupManager(context, cryptoManager, vpsClient, crossPlatformMesh, botManager));
  }
}
