/*
 * Starts Bob's app from a group invite link and checks that a public group announcement arriving
 * on his mesh lets him join. Ana is a GroupDevice in the same process; her announcement frame is
 * built by hand and fed to Bob's mesh handler. relayUntil then runs until Bob holds the group and
 * Ana's group messages show his join.
 */
package com.jalvodor.messenger.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMessage
import com.jalvodor.messenger.service.GroupDevice
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.ScheduledMessageWorkerEntryPoint
import com.jalvodor.messenger.service.relayUntil
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import dagger.hilt.android.EntryPointAccessors
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bob's started app opens Ana's group invite link (the QR code's text). */
@RunWith(RobolectricTestRunner::class)
class GroupInviteLinkTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun inviteLinkJoinsTheAnnouncedGroup() {
        MlKitStart.run()
        val ana = GroupDevice(context, "Ana")
        val bob = CryptoManager().apply { generateKeyPair() }
        // Bob's identity is stored before anything in the app starts, so the repository below and
        // the activity run as Bob.
        MainViewModelJoin.storeIdentity(context, bob, "Bob")
        // Bob's app, started before Ana's group exists (the two share this process's group store).
        val app = EntryPointAccessors.fromApplication(context, ScheduledMessageWorkerEntryPoint::class.java).messageRepository()
        // Public and with no members listed, so Bob is not among them.
        val group = ana.groups.createGroup(name = "Trail Runners", memberPublicKeys = emptyList(), isPublic = true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("oshi://group/${group.id}")).setPackage(context.packageName)
        // resolveActivity must find an activity in this package for the view intent; !! fails the
        // test if none does, and the assertion pins it to MainActivity.
        val target = context.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, target)

        // use closes the scenario, and with it the activity, before Ana's device stops.
        ActivityScenario.launch<MainActivity>(link.setClassName(context, target)).use {
            // The backup prompt is the sign the app is up; the main looper is idled by hand on
            // each poll.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.onAllNodes(hasText(context.getString(R.string.backup_prompt_later))).fetchSemanticsNodes().isNotEmpty()
            }
            // Ana's announcement of the group reaches Bob's mesh, as her group manager sends it.
            val ad = JSONObject().put("groupId", group.id).put("groupName", group.name).put("adminPublicKey", ana.key)
            val frame = CrossPlatformMessage("ad", "PUBLIC_GROUP_AD", ana.key, ana.name, "", ad.toString(), 0.0, 0, 3, listOf(ana.key), "android")
            // The frame goes in as if read from a peer; the unconnected Socket and in-memory
            // stream only absorb anything written back.
            app.crossPlatformMesh.handleReceivedData(frame.toJSON(), Socket(), DataOutputStream(ByteArrayOutputStream()))

            // Bob holds the group, and Ana (its admin) hears that he joined.
            relayUntil(ana) {
                // The join must come from Bob's key, with the text "joined the group", in Ana's
                // messages for this group.
                app.groupManager.getGroupById(group.id) != null &&
                    ana.groups.groupMessages.value[group.id].orEmpty().any { m -> m.senderPublicKey == bob.getPublicKeyString() && m.content == "joined the group" }
            }
        }
        ana.stop()
    }
}
