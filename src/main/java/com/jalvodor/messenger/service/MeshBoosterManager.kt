/*
 * Holds the mesh dependencies it is built with and gets its crypto manager injected afterwards.
 */
package com.jalvodor.messenger.service

import android.content.Context
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Mesh booster service the graph provides (AppModule) on the app's mesh singletons, with the
 * crypto manager set after construction; no caller uses a member of it yet.
 */
class MeshBoosterManager @Inject constructor(
    @ApplicationContext context: Context,
    meshNetworkManager: MeshNetworkManager,
    crossPlatformMesh: CrossPlatformMesh
) {
    /**
     * The crypto manager is set through its setter after construction, so reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    @set:Inject
    lateinit var cryptoManager: CryptoManager
}
