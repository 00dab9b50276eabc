/*
 * Starts IncomingCallService with the intent a call push produces and checks the foreground
 * notification it posts: the caller's name as title, text chosen by the video flag, and a
 * full-screen intent. FCMService is created first so the calls channel exists when the service
 * posts.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The service FCMService starts for a call push shows the full-screen incoming-call notification.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallServiceTest {

    @Test
    fun callPushShowsFullScreenIncomingCallNotification() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // FCMService makes the calls channel when it starts; the push that starts this service
        // comes through it.
        Robolectric.buildService(FCMService::class.java).create()
        // The intent as FCMService builds it for a "call" push.
        val intent = Intent(context, IncomingCallService::class.java).apply {
            action = "com.jalvodor.messenger.INCOMING_CALL"
            putExtra("caller_name", "Bob")
            putExtra("caller_key", "QmFkS2V5")
            putExtra("call_id", "call-1")
            putExtra("is_video", true)
        }
        // startCommand(0, 1) delivers the intent as a first start with no flags; get returns the
        // service so its shadow can be read.
        val service = Robolectric.buildService(IncomingCallService::class.java, intent).create().startCommand(0, 1).get()

        // The notification last handed to startForeground; null would mean the service never went
        // to the foreground.
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("Bob", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // is_video is true, so the text must name a video call.
        assertEquals("Incoming video call", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertNotNull(notification.fullScreenIntent)
    }
}
