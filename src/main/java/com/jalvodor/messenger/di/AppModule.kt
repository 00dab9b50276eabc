/*
 * Declares how Hilt builds the app's long-lived objects: each provider takes its dependencies as
 * parameters, and Dagger resolves them from the other bindings, so the order of the functions does
 * not matter. Every binding is @Singleton in SingletonComponent, so one instance exists per
 * application and all consumers share it. CryptoManager is the common root: the ratchet, VPS
 * client, mesh, call, group and sync managers all receive the same instance. The map managers
 * likewise share one MapStorageManager. GroupManager's provider is the only one with logic: it
 * routes incoming group messages to BotManager on a background scope.
 */
package com.jalvodor.messenger.di

import android.content.Context

import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.local.BotDao
import com.jalvodor.messenger.data.local.GroupDao
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.ipfs.IPFSCleanupService
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.network.web.WebSessionManager
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.BotManager
import com.jalvodor.messenger.service.CallManager
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.GroupCallManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.KeyRotationManager
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MapPOIDatabase
import com.jalvodor.messenger.service.MapStorageManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MeshBoosterManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MultiDeviceSyncManager
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.OfflineMapManager
import com.jalvodor.messenger.service.OfflineRoutingManager
import com.jalvodor.messenger.service.OfflineStreetDatabase
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.SafetyNumberManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.service.VideoCallManager
import com.jalvodor.messenger.util.CalendarExportHelper

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Being an object, the module has no state, and Dagger calls its provider functions statically;
 * anything that must persist, such as the coroutine scope in provideGroupManager, lives inside a
 * provided instance.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Room DAOs further down come from this one database instance, so reads and writes through
     * BotDao, GroupDao and the managers given AppDatabase hit the same database object.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase {
        return AppDatabase.getInstance(context)
    }

    /**
     * Takes no arguments, so it is the base of the graph; swapping it out changes the key handling
     * seen by every manager below that asks for CryptoManager.
     */
    @Provides
    @Singleton
    fun provideCryptoManager(): CryptoManager {
        return CryptoManager()
    }

    /**
     * Receives the shared CryptoManager rather than building its own, so ratchet state and other
     * crypto users work from the same instance.
     */
    @Provides
    @Singleton
    fun provideDoubleRatchet(cryptoManager: CryptoManager): DoubleRatchet {
        return DoubleRatchet(cryptoManager)
    }

    @Provides
    @Singleton
    fun provideVPSClient(cryptoManager: CryptoManager): VPSClient {
        return VPSClient(cryptoManager)
    }

    /**
     * Needs CrossPlatformMesh, which is provided separately below; Dagger builds that first, and
     * MeshBoosterManager, GroupManager and EnhancedCallManager later get the same
     * CrossPlatformMesh that this manager holds.
     */
    @Provides
    @Singleton
    fun provideMeshNetworkManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        crossPlatformMesh: CrossPlatformMesh
    ): MeshNetworkManager {
        return MeshNetworkManager(context, cryptoManager, crossPlatformMesh)
    }

    @Provides
    @Singleton
    fun provideCrossPlatformMesh(@ApplicationContext context: Context): CrossPlatformMesh {
        return CrossPlatformMesh(context)
    }

    /**
     * CallManager and EnhancedCallManager are separate singletons built from overlapping
     * dependencies, so both hold the same VPS client, mesh manager, crypto manager and database.
     */
    @Provides
    @Singleton
    fun provideCallManager(
        @ApplicationContext context: Context,
        vpsClient: VPSClient,
        meshManager: MeshNetworkManager,
        cryptoManager: CryptoManager,
        database: AppDatabase
    ): CallManager {
        return CallManager(context, vpsClient, meshManager, cryptoManager, database)
    }

    @Provides
    @Singleton
    fun provideWebSessionManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager
    ): WebSessionManager {
        return WebSessionManager(context, cryptoManager)
    }

    @Provides
    @Singleton
    fun provideIPFSCleanupService(@ApplicationContext context: Context): IPFSCleanupService {
        return IPFSCleanupService(context)
    }

    /**
     * BotManager's own provider does not take GroupManager, so injecting BotManager here forms no
     * dependency cycle; adding GroupManager as a BotManager dependency would make the graph fail
     * to build.
     */
    @Provides
    @Singleton
    fun provideGroupManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        vpsClient: VPSClient,
        crossPlatformMesh: CrossPlatformMesh,
        botManager: BotManager
    ): GroupManager {
        // Created once because the provider is @Singleton, and never cancelled, so it lasts as
        // long as the process. SupervisorJob keeps one failing processMessage call from cancelling
        // the scope and stopping later bot dispatches; Dispatchers.IO keeps that work off the
        // caller's thread.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // The callback returns right away after launching, so GroupManager's handling of a message
        // does not wait for bots. For example, senderKey "bot:echo" is dropped, while any key
        // without that exact lowercase prefix starts a processMessage coroutine with the content,
        // group id and sender.
        return GroupManager(context, cryptoManager, vpsClient, crossPlatformMesh = crossPlatformMesh,
            // Each group message that arrives goes past the bots' triggers; bots' own posts don't,
            // or an echo would answer itself.
            onGroupMessageForBots = { groupId, content, senderKey ->
                if (!senderKey.startsWith("bot:")) scope.launch { botManager.processMessage(content, groupId, senderKey) }
            })
    }

    /**
     * The reaction, typing, scheduled-call and message-action managers below all share the VPS
     * client and the app context. Reactions and scheduled calls also get the database.
     */
    @Provides
    @Singleton
    fun provideMessageReactionManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        vpsClient: VPSClient,
        database: AppDatabase
    ): MessageReactionManager {
        return MessageReactionManager(context, cryptoManager, vpsClient, database)
    }

    @Provides
    @Singleton
    fun provideTypingIndicatorManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        vpsClient: VPSClient
    ): TypingIndicatorManager {
        return TypingIndicatorManager(context, cryptoManager, vpsClient)
    }

    @Provides
    @Singleton
    fun provideScheduledCallManager(
        @ApplicationContext context: Context,
        vpsClient: VPSClient,
        database: AppDatabase
    ): ScheduledCallManager {
        return ScheduledCallManager(context, vpsClient, database)
    }

    @Provides
    @Singleton
    fun provideMessageActionsManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        vpsClient: VPSClient
    ): MessageActionsManager {
        return MessageActionsManager(context, cryptoManager, vpsClient)
    }

    @Provides
    @Singleton
    fun provideSafetyNumberManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager
    ): SafetyNumberManager {
        return SafetyNumberManager(context, cryptoManager)
    }

    /**
     * Gets the same CryptoManager that SafetyNumberManager reads, so both work from one crypto
     * instance.
     */
    @Provides
    @Singleton
    fun provideKeyRotationManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        vpsClient: VPSClient
    ): KeyRotationManager {
        return KeyRotationManager(context, cryptoManager, vpsClient)
    }

    @Provides
    @Singleton
    fun provideScreenshotProtectionManager(
        @ApplicationContext context: Context
    ): ScreenshotProtectionManager {
        return ScreenshotProtectionManager(context)
    }

    /**
     * Takes both mesh layers, the manager and the cross-platform mesh, which are the same
     * singletons the call and group managers use.
     */
    @Provides
    @Singleton
    fun provideMeshBoosterManager(
        @ApplicationContext context: Context,
        meshNetworkManager: MeshNetworkManager,
        crossPlatformMesh: CrossPlatformMesh
    ): MeshBoosterManager {
        return MeshBoosterManager(context, meshNetworkManager, crossPlatformMesh)
    }

    @Provides
    @Singleton
    fun provideMediaCompressionManager(
        @ApplicationContext context: Context
    ): MediaCompressionManager {
        return MediaCompressionManager(context)
    }

    @Provides
    @Singleton
    fun provideMultiDeviceSyncManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager,
        vpsClient: VPSClient
    ): MultiDeviceSyncManager {
        return MultiDeviceSyncManager(context, cryptoManager, vpsClient)
    }

    @Provides
    @Singleton
    fun provideCalendarExportHelper(
        @ApplicationContext context: Context
    ): CalendarExportHelper {
        return CalendarExportHelper(context)
    }

    @Provides
    @Singleton
    fun provideAudioRecorderManager(
        @ApplicationContext context: Context
    ): AudioRecorderManager {
        return AudioRecorderManager(context)
    }

    @Provides
    @Singleton
    fun provideAudioPlayerManager(
        @ApplicationContext context: Context
    ): AudioPlayerManager {
        return AudioPlayerManager(context)
    }

    /**
     * Dagger must build VideoCallManager and GroupCallManager before this constructor runs; both
     * come from the graph as shared singletons, so a VideoCallManager injected elsewhere is the
     * one held here.
     */
    @Provides
    @Singleton
    fun provideEnhancedCallManager(
        @ApplicationContext context: Context,
        vpsClient: VPSClient,
        meshManager: MeshNetworkManager,
        crossPlatformMesh: CrossPlatformMesh,
        cryptoManager: CryptoManager,
        database: AppDatabase,
        videoCallManager: VideoCallManager,
        groupCallManager: GroupCallManager
    ): EnhancedCallManager {
        return EnhancedCallManager(context, vpsClient, meshManager, crossPlatformMesh, cryptoManager, database, videoCallManager, groupCallManager)
    }

    @Provides
    @Singleton
    fun provideVideoCallManager(
        @ApplicationContext context: Context,
        cryptoManager: CryptoManager
    ): VideoCallManager {
        return VideoCallManager(context, cryptoManager)
    }

    // DAOs

    @Provides
    @Singleton
    fun provideBotDao(database: AppDatabase): BotDao {
        // The DAO is fetched from the shared database once and then cached by the @Singleton
        // scope, so later injections reuse that same DAO object.
        return database.botDao()
    }

    @Provides
    @Singleton
    fun provideGroupDao(database: AppDatabase): GroupDao {
        return database.groupDao()
    }

    @Provides
    @Singleton
    fun provideProfileLinksManager(
        @ApplicationContext context: Context
    ): ProfileLinksManager {
        return ProfileLinksManager(context)
    }

    /**
     * Depends on LocalLLMManager, which Dagger creates first from the provider below; the
     * declaration order here has no effect.
     */
    @Provides
    @Singleton
    fun provideNLPManager(
        @ApplicationContext context: Context,
        localLLMManager: LocalLLMManager
    ): NLPManager {
        return NLPManager(context, localLLMManager)
    }

    @Provides
    @Singleton
    fun provideLocalLLMManager(
        @ApplicationContext context: Context
    ): LocalLLMManager {
        return LocalLLMManager(context)
    }

    /**
     * Gets the database and not BotDao, so it reaches its tables through AppDatabase; the injected
     * BotDao comes from that same database.
     */
    @Provides
    @Singleton
    fun provideBotManager(
        @ApplicationContext context: Context,
        database: AppDatabase,
        vpsClient: VPSClient,
        cryptoManager: CryptoManager
    ): BotManager {
        return BotManager(context, database, vpsClient, cryptoManager)
    }

    // Offline Map Managers

    @Provides
    @Singleton
    fun provideMapStorageManager(
        @ApplicationContext context: Context
    ): MapStorageManager {
        return MapStorageManager(context)
    }

    /**
     * POI, routing and street data objects each take the shared MapStorageManager, so all of them
     * see the same storage instance.
     */
    @Provides
    @Singleton
    fun provideMapPOIDatabase(
        @ApplicationContext context: Context,
        mapStorageManager: MapStorageManager
    ): MapPOIDatabase {
        return MapPOIDatabase(context, mapStorageManager)
    }

    /**
     * Builds last among the map types because it needs all four other map singletons; each one it
     * gets is the same instance that other injection sites get.
     */
    @Provides
    @Singleton
    fun provideOfflineMapManager(
        @ApplicationContext context: Context,
        mapStorageManager: MapStorageManager,
        mapPOIDatabase: MapPOIDatabase,
        offlineRoutingManager: OfflineRoutingManager,
        offlineStreetDatabase: OfflineStreetDatabase
    ): OfflineMapManager {
        return OfflineMapManager(context, mapStorageManager, mapPOIDatabase, offlineRoutingManager, offlineStreetDatabase)
    }

    @Provides
    @Singleton
    fun provideOfflineRoutingManager(
        @ApplicationContext context: Context,
        mapStorageManager: MapStorageManager
    ): OfflineRoutingManager {
        return OfflineRoutingManager(context, mapStorageManager)
    }

    @Provides
    @Singleton
    fun provideOfflineStreetDatabase(
        @ApplicationContext context: Context,
        mapStorageManager: MapStorageManager
    ): OfflineStreetDatabase {
        return OfflineStreetDatabase(context, mapStorageManager)
    }

}
