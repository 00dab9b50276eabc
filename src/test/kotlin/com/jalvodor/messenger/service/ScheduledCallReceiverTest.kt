/*
 * Tests ScheduledCallReceiver from both ends: the reminder alarm of a stored scheduled call posts
 * a titled reminder, and a broadcast for an unknown event posts nothing. The first test goes
 * through ScheduledCallManager, which stores the event and sets the alarms, then fires the
 * earliest alarm's pending intent as AlarmManager would. Notifications are read from the shadow
 * NotificationManager.
 */
package com.jalvodor.messenger.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduledCallReceiverTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each access reads the notifications posted so far.
     */
    private val notifications
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun reminderAlarmOfAStoredCallPostsItsReminder() {
        // The app's shared database, so the receiver finds the same contact and event.
        val database = AppDatabase.getInstance(context)
        // With Alice stored as a contact, the reminder can name her by alias.
        runBlocking { database.contactDao().insert(Contact(publicKey = "alice-key", alias = "Alice")) }
        val manager = ScheduledCallManager(context, VPSClient(CryptoManager()), database)

        // An invitation from Alice for a video call in an hour sets the three reminder alarms
        manager.handleIncomingScheduledCall(
            JSONObject()
                .put("eventId", "call-1")
                .put("creatorPublicKey", "alice-key")
                .put("peerPublicKey", "my-key")
                .put("scheduledTime", System.currentTimeMillis() + 3_600_000)
                .put("isVideoCall", true)
        )
        // The shadow AlarmManager lists every alarm set; one call an hour away must set three.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(3, alarms.size)

        // The earliest one is the 15-minute reminder
        alarms.minByOrNull { it.triggerAtTime }!!.operation!!.send()
        // Idles the main looper up to 100 times, 20 ms apart, until the receiver has posted
        // something.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (notifications.isNotEmpty()) return@repeat
            Thread.sleep(20)
        }

        assertEquals(1, notifications.size)
        // The title joins the video flag, Alice's alias and the 15-minute lead.
        assertEquals("Video call with Alice in 15 min", notifications[0].extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun broadcastForAnUnknownEventPostsNothing() {
        // An explicit broadcast straight to the receiver, with an eventId that no stored call has.
        context.sendBroadcast(
            Intent(context, ScheduledCallReceiver::class.java)
                .putExtra("eventId", "no-such-call")
                .putExtra("reminderType", 1)
        )
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(notifications.isEmpty())
    }
}
