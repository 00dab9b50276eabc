/*
 * Checks group-message search on the singleton AppDatabase. A prefix query finds matches only in
 * the given group, and writing a message again through insertGroupMessage replaces what search
 * finds for it.
 */
package com.jalvodor.messenger.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.model.GroupMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val groupDao = AppDatabase.getInstance(ApplicationProvider.getApplicationContext<Context>()).groupDao()

    @Test
    fun searchFindsWordPrefixesOnlyInTheGroupAndFollowsRewrites() = runBlocking {
        groupDao.insertGroupMessage(GroupMessage(id = "m1", groupId = "g1", senderPublicKey = "bob", content = "meet at the bridge", timestamp = 1))
        groupDao.insertGroupMessage(GroupMessage(id = "m2", groupId = "g2", senderPublicKey = "bob", content = "bring a bridge lamp", timestamp = 2))

        // "bri*" matches "bridge" in both messages, but only m1 is in g1.
        assertEquals(listOf("m1"), groupDao.searchMessages("g1", "bri*").map { it.id })

        // A message written again (as a reaction update does) is indexed by its new content.
        val reacted = groupDao.getMessageById("m1")!!.copy(content = "meet at the station", reactions = mapOf("carol" to "👍"))
        groupDao.insertGroupMessage(reacted)
        // After the rewrite the index holds only m1's new words. m2 still contains "bridge" but
        // sits in g2, so g1 yields nothing.
        assertEquals(emptyList<String>(), groupDao.searchMessages("g1", "bri*").map { it.id })
        // Search returns the full stored row, including the reactions map written with the
        // rewrite.
        assertEquals(mapOf("carol" to "👍"), groupDao.searchMessages("g1", "stat*").single().reactions)
    }
}
