/*
 * Tests GroupRepository wired to the singleton AppDatabase and to network clients built around one
 * fresh identity, me. The assertions only read back what was stored. One test checks how
 * createGroup shapes members, admins and the key, and the other checks that leaving a group with
 * no other member removes it.
 */
package com.jalvodor.messenger.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.VPSClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupRepositoryTest {

    /**
     * All collaborators share this context, and mesh is passed both to MeshNetworkManager and to
     * the repository.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val me = CryptoManager().apply { generateKeyPair() }
    private val mesh = CrossPlatformMesh(context)
    private val repository = GroupRepository(
        AppDatabase.getInstance(context), VPSClient(me), MeshNetworkManager(context, me, mesh), mesh, me
    )

    @Test
    fun groupWithMembersIsStoredAndReadBack() = runBlocking {
        val myKey = me.getPublicKeyString()

        // The input lists "bob" twice. The stored list keeps him once and appends the creator's
        // key, giving bob, carol and me, with me as the only admin.
        val created = repository.createGroup(name = "Hikers", memberPublicKeys = listOf("bob", "carol", "bob"))

        val stored = repository.getGroupById(created.id)!!
        assertEquals("Hikers", stored.name)
        assertEquals(listOf("bob", "carol", myKey), stored.memberPublicKeys)
        assertEquals(listOf(myKey), stored.adminPublicKeys)
        assertEquals(32, stored.encryptionKey!!.size)
    }

    @Test
    fun lastMemberLeavingDeletesTheGroup() = runBlocking {
        // An empty member list still makes the creator a member, as the first test shows, so
        // leaving removes the last member.
        val alone = repository.createGroup(name = "Notes", memberPublicKeys = emptyList())

        repository.leaveGroup(alone.id)

        assertNull(repository.getGroupById(alone.id))
    }
}
