/*
 * Drives the app's background work end to end. The stored identity "Ana" runs MainActivity or just
 * the application process, while "Dana" is a bare VPSClient on the same relay, plus a full
 * MessageRepository for the photo test. Most tests call startApp, which waits until Dana's first
 * message lands in a conversation. The scheduled-message test instead recreates the application,
 * so its worker runs without an activity. Checks go through the relay's HTTP push and IPFS
 * endpoints, the notifications FCMService posts, and the shared-preference list of sent IPFS
 * uploads.
 */
package com.jalvodor.messenger.service

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import com.jalvodor.messenger.OSHIApplication
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.ui.MainActivity
import com.jalvodor.messenger.ui.awaitOnMain
import com.jalvodor.messenger.ui.screens.ScheduledMessageViewModel
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import dagger.hilt.android.EntryPointAccessors
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's background jobs from its start: the real MainActivity with a stored identity ("Ana")
 * and the app's own singletons (for a scheduled message, the process alone, without the activity),
 * a peer ("Dana") on the relay stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val me = CryptoManager().apply { generateKeyPair() }
    private val myKey = me.exportPublicKey()
    private val dana = CryptoManager().apply { generateKeyPair() }
    private val danaKey = dana.exportPublicKey()
    /**
     * Set in startProcess after the relay exists, because VPSClient reads the relay URL when it is
     * built.
     */
    private lateinit var danaRelay: VPSClient
    /**
     * Stays null until startApp launches the activity, so closeApp does nothing in tests that
     * never launch it.
     */
    private var app: ActivityScenario<MainActivity>? = null

    /** The app's process with the identity stored, before any activity starts. */
    private fun startProcess() {
        RelayStandIn.ensure()
        MlKitStart.run()
        // WorkManager keeps its instance in statics, which outlive an earlier test's application
        // in this JVM; cleared, this application starts it on first use, as on a device.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The identity is stored before anything starts, so the app comes up already as Ana.
        MainViewModelJoin.storeIdentity(context, me, "Ana")
        danaRelay = VPSClient(dana)
    }

    /** Start the app with the identity, once Dana's first message has reached it. */
    private fun startApp(): MessageRepository {
        startProcess()
        app = ActivityScenario.launch(MainActivity::class.java)
        val repository = EntryPointAccessors.fromApplication(context, NotificationActionReceiverEntryPoint::class.java).messageRepository()
        // Dana writes first, so a conversation with her exists. The wait ends once exactly one
        // conversation has her key.
        runBlocking { danaRelay.sendMessage(myKey, "hi Ana") }
        awaitOnMain(15_000) { conversationWithDana(repository) }
        return repository
    }

    @After
    fun closeApp() {
        app?.close()
    }

    private fun conversationWithDana(repository: MessageRepository) =
        runBlocking { repository.getConversations().first() }.singleOrNull { it.participantPublicKey == danaKey }

    /** GET [path] from the relay stand-in: status and body. */
    private fun relay(path: String): Pair<Int, String> {
        val connection = URL(System.getProperty("oshi.vps.url") + path).openConnection() as HttpURLConnection
        val code = connection.responseCode
        // Bodies of status 400 or more come from errorStream. A missing stream reads as an empty
        // string.
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.reader()?.readText() ?: "")
    }

    /**
     * The relay lists pushes under the key in base64url form, converted by danaRelay.
     */
    private fun pushesFor(key: String) = JSONArray(relay("/api/push/" + danaRelay.publicKeyToBase64url(key)).second)

    /** Hand [data] to FCMService as Firebase would and return the notification it posts. */
    private fun notify(data: Map<String, String>): Notification {
        // setupService builds and creates the service as the system would. The newest posted
        // notification is the one this message produced.
        Robolectric.setupService(FCMService::class.java).onMessageReceived(RemoteMessage.Builder("relay").setData(data).build())
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
    }

    private fun danaReceives(): String {
        // Main-looper time moves too: the scheduled-message monitor may re-enqueue the work 1 s
        // later, and WorkManager keeps such a delay on that clock, which here moves only when told.
        val message = awaitOnMain(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            runBlocking { danaRelay.fetchMessages() }.firstOrNull()
        }
        // The first message fetched is decrypted with Dana's key pair and the sender's public key.
        return dana.decryptMessageToString(message.encryptedContent, message.senderPublicKey)
    }

    @Test
    fun savedScheduledMessageIsSentByTheWorkerInAProcessWithoutTheActivity() {
        startProcess()
        // Robolectric made the application before the identity was stored; the process starts again over it.
        (context as OSHIApplication).onCreate()
        val manager = EntryPointAccessors.fromApplication(context, ScheduledMessageWorkerEntryPoint::class.java).scheduledMessageManager()

        // Scheduled for the current time, so it is due at once.
        ScheduledMessageViewModel(manager).schedule(danaKey, "happy birthday!", System.currentTimeMillis(), MessageTone.FRIENDLY)

        assertEquals("happy birthday!", danaReceives())
        // After delivery, the saved entry must also be marked SENT.
        awaitOnMain { manager.scheduledMessages.value.singleOrNull { it.status == ScheduledMessageStatus.SENT } }
    }

    @Test
    fun oneToOneMessageLeavesAPushThatPostsTheNotification() {
        val repository = startApp()

        // A one-to-one send leaves a push for Dana at the relay.
        runBlocking { repository.sendTextMessage(danaKey, "on my way") }
        val push = awaitOnMain { pushesFor(danaKey).optJSONObject(0) }
        // Turns the push's data object into the string map that FCM would hand over.
        val data = push.getJSONObject("data").let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
        val posted = notify(data)

        // The title is the sender's stored name, and the text is the plain message.
        assertEquals("Ana", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("on my way", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun notificationReplyReachesTheSenderAndMarkAsReadClearsTheUnreadCount() {
        val repository = startApp()
        // Posts a message notification as Dana's push would deliver it. Its two actions are taken
        // in order: reply first, then mark-as-read.
        val posted = notify(mapOf("type" to "message", "senderKey" to danaKey, "senderName" to "Dana", "preview" to "hi Ana"))
        val (reply, markRead) = posted.actions

        // RemoteInput puts the typed text into the intent under key_text_reply, as the system does
        // when the user replies.
        val typed = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence("key_text_reply", "hi Dana") }) }
        reply.actionIntent.send(context, 0, typed)
        assertEquals("hi Dana", danaReceives())

        // Only Dana's first message is unread; Ana's own reply does not add to the count.
        assertEquals(1, conversationWithDana(repository)!!.unreadCount)
        markRead.actionIntent.send()
        awaitOnMain { conversationWithDana(repository)!!.takeIf { it.unreadCount == 0 } }
    }

    @Test
    fun pushTokenIsRegisteredAtTheRelay() {
        startApp()

        Robolectric.setupService(FCMService::class.java).onNewToken("ana-device-token")

        // Each pass sends another push and checks whether the relay now lists the device token for
        // Ana's key.
        awaitOnMain {
            runBlocking { danaRelay.sendPushNotification(myKey, "message", "Dana", "New message", emptyMap()) }
            pushesFor(myKey).toString().takeIf { it.contains("ana-device-token") }
        }
    }

    @Test
    fun largePhotoGoesThroughIpfsShowsOnTheOtherSideAndIsUnpinnedOnItsReceipt() {
        val repository = startApp()
        // Random pixels barely compress, so the JPEG at quality 100 stays large.
        val pixels = IntArray(1200 * 1000) { Random.nextInt() }
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(pixels, 1200, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it)
        }.toByteArray()
        // Dana's receiving side gets its own in-memory database and repository over danaRelay,
        // with a mesh on port 0.
        val danaDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val mesh = CrossPlatformMesh(context, 0)
        val danaRepository = MessageRepository(
            context, danaDatabase, dana, danaRelay, mesh, GroupManager(context, dana, danaRelay, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, dana, danaRelay), MessageActionsManager(context, dana, danaRelay), MessageReactionManager(context, dana, danaRelay, danaDatabase),
            ScheduledCallManager(context, danaRelay, danaDatabase)
        )

        runBlocking { repository.sendMediaMessage(danaKey, MediaType.IMAGE, photo) }
        // Ana's outgoing photo is recorded in ipfs_cleanup_prefs with its IPFS hash.
        val cid = awaitOnMain { sentIpfs().optJSONObject(0)?.getString("ipfsHash") }
        val shown = awaitOnMain(15_000) {
            // Each pass fetches from the relay, then reads Dana's stored messages until one
            // carries media.
            runBlocking { danaRelay.fetchMessages(); danaRepository.getMessagesForContact(myKey).first() }.firstOrNull { it.mediaData != null }
        }

        // A decoded width of 1200 shows the photo arrived whole, and Ana keeps the original byte
        // count.
        assertEquals(1200, BitmapFactory.decodeByteArray(shown.mediaData, 0, shown.mediaData!!.size).width)
        assertEquals(photo.size, runBlocking { repository.getMessagesForContact(danaKey).first() }.single { it.mediaType == MediaType.IMAGE }.mediaData!!.size)
        // Dana's receipt reaches Ana, and the photo is no longer served.
        awaitOnMain(15_000) { sentIpfs().optJSONObject(0)?.takeIf { it.getBoolean("isDelivered") } }
        // A 404 shows the content was unpinned after Dana's receipt.
        assertEquals(404, relay("/ipfs/$cid").first)
    }

    /**
     * Lists the IPFS uploads Ana sent, with their delivery state; the list is empty when nothing
     * is stored.
     */
    private fun sentIpfs() = JSONArray(context.getSharedPreferences("ipfs_cleanup_prefs", Context.MODE_PRIVATE).getString("sent_ipfs_messages", "[]"))

    @Test
    fun ipfsContentPastItsRetentionIsUnpinnedOnTheCleanupSchedule() {
        RelayStandIn.ensure()
        val cid = runBlocking { VPSClient(me).uploadToIPFS("{\"v\":2}") }!!
        // 31 days in ms: 31 × 24 × 3600 × 1000 = 2,678,400,000, which is past Int.MAX_VALUE, so
        // the first factor is a Long.
        val longAgo = System.currentTimeMillis() - 31L * 24 * 3600 * 1000
        // Seeded as an undelivered upload sent that long ago. commit writes it before the app
        // starts.
        context.getSharedPreferences("ipfs_cleanup_prefs", Context.MODE_PRIVATE).edit().putString(
            "sent_ipfs_messages",
            """[{"ipfsHash":"$cid","messageId":"m1","recipientPublicKey":"$danaKey","sentAt":$longAgo,"isDelivered":false,"deliveredAt":null,"isGroupMessage":false}]"""
        ).commit()

        startApp()

        // The cleanup's first pass runs 30 s after the app starts.
        awaitOnMain(60_000) { relay("/ipfs/$cid").first.takeIf { it == 404 } }
    }
}
