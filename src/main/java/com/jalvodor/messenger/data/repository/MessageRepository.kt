package com.jalvodor.messenger.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.CheckInMessage
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.Conversation
import com.jalvodor.messenger.data.model.DeliveryMethod
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.encryption.RatchetSession
import com.jalvodor.messenger.network.ipfs.IPFSCleanupService
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.CrossPlatformMessage
import com.jalvodor.messenger.network.mesh.MessageType
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.network.vps.VPSMessage
import com.jalvodor.messenger.network.web.WebSessionManager
import com.jalvodor.messenger.service.CheckInManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.MainViewModel
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * One-to-one messaging: contacts, the messages exchanged with them and the conversation list,
 * stored in the app's database. Outgoing messages are stored first, then encrypted for the
 * recipient and sent over the mesh when the peer is connected there, otherwise through the relay.
 * Incoming messages from either transport are decrypted and stored; group payloads that arrive on
 * the same channel are handed to the group manager. While a browser is linked (web session), the
 * messages stored here are reported to it, and what it sends goes out as typed here.
 */
@Singleton
class MessageRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    database: AppDatabase,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    internal val crossPlatformMesh: CrossPlatformMesh,
    internal val groupManager: GroupManager,
    private val typingIndicatorManager: TypingIndicatorManager,
    private val messageActionsManager: MessageActionsManager,
    private val messageReactionManager: MessageReactionManager,
    private val scheduledCallManager: ScheduledCallManager,
    private val ipfsCleanupService: IPFSCleanupService = IPFSCleanupService(context),
    private val profileLinksManager: ProfileLinksManager = ProfileLinksManager(context),
    private val webSessionManager: WebSessionManager = WebSessionManager(context, cryptoManager)
) {
    companion object {
        private const val TAG = "MessageRepository"
        private const val GROUP_MESSAGE_PREFIX = "👥GROUP_MESSAGE👥"
        private const val WALLPAPER_PREFIX = "🖼️WALLPAPER🖼️"
        private const val PROFILE_PREFIX = "👤PROFILE👤"

        /** Seconds from the Unix epoch to the 2001-01-01 reference date mesh timestamps count from. */
        private const val REFERENCE_DATE_OFFSET = 978307200.0

        /** Media above this size travel through IPFS and are kept in a file instead of their row. */
        private const val LARGE_MEDIA_BYTES = 1024 * 1024
    }

    private val contactDao = database.contactDao()
    private val messageDao = database.messageDao()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** What the relay and the mesh deliver, handled one message at a time in the order it came. */
    private val received = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    private val profilePrefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
    private val wallpaperPrefs = context.getSharedPreferences("chat_wallpapers", Context.MODE_PRIVATE)
    private val ratchetPrefs = context.getSharedPreferences("ratchet_sessions", Context.MODE_PRIVATE)

    private val _wallpapers = MutableStateFlow(
        wallpaperPrefs.all.filterKeys { it.startsWith("wp_") }
            .mapNotNull { (key, value) -> (value as? String)?.let { key.removePrefix("wp_") to Base64.decode(it, Base64.NO_WRAP) } }
            .toMap()
    )

    /** The wallpaper bytes of each conversation that has one set, by the peer's public key. */
    val wallpapers: StateFlow<Map<String, ByteArray>> = _wallpapers.asStateFlow()

    /** Contact aliases by public key, kept in step with the contacts table for synchronous lookups. */
    @Volatile
    private var contactAliases: Map<String, String> = emptyMap()

    /**
     * One entry per person a message was exchanged with, newest conversation first. Unread counts
     * only received messages not yet marked read. Messages deleted for this device are left out,
     * as the chat leaves them out. (Its JVM getter is renamed so as not to clash with
     * [getConversations].)
     */
    @get:JvmName("conversationsFlow")
    val conversations: Flow<List<Conversation>> =
        combine(messageDao.getAllMessages(), contactDao.getAllContacts()) { messages, contacts ->
            val contactsByKey = contacts.associateBy { it.publicKey }
            messages.filterNot { it.isDeleted }.groupBy { if (it.isFromMe) it.recipientPublicKey else it.senderPublicKey }
                .map { (publicKey, conversationMessages) ->
                    val contact = contactsByKey[publicKey]
                    Conversation(
                        participantPublicKey = publicKey,
                        participantAlias = contact?.alias ?: (publicKey.take(8) + "..."),
                        participantProfilePicture = contact?.profilePicture,
                        lastMessage = conversationMessages.maxBy { it.timestamp },
                        unreadCount = conversationMessages.count { !it.isFromMe && !it.isRead }
                    )
                }
                .sortedByDescending { it.lastMessage.timestamp }
        }

    init {
        // Group messages show the sender's contact alias; the manager asks for it by key.
        groupManager.contactAliasResolver = { publicKey -> contactAliases[publicKey] }
        scope.launch {
            contactDao.getAllContacts().collect { contacts ->
                contactAliases = contacts.associate { it.publicKey to it.alias }
            }
        }
        // The groups the manager keeps (created or joined) are written to the database's group
        // table, where the group call screen and the group call engine look them up.
        val groupDao = database.groupDao()
        scope.launch {
            groupManager.groups.collect { groups ->
                groups.forEach { groupDao.insertGroup(it) }
                groupDao.getAllGroups().first().filter { stored -> groups.none { it.id == stored.id } }
                    .forEach { groupDao.deleteGroup(it.id) }
            }
        }
        scope.launch {
            for (handle in received) {
                try {
                    handle()
                } catch (e: Exception) {
                    Log.e(TAG, "Unreadable incoming message: ${e.message}")
                }
            }
        }
        vpsClient.addMessageListener { message ->
            received.trySend {
                when (message.type) {
                    // A group envelope (queued through IPFS) is sealed with its group's key, not the sender's.
                    "ipfs" -> if (!groupManager.handleIncomingGroupEnvelope(String(message.encryptedContent, Charsets.UTF_8), message.senderPublicKey)) receiveFromIpfs(message)
                    "delivery_receipt" -> ipfsCleanupService.markAsDelivered(message.id)
                    else -> receive(message.senderPublicKey, message.id, message.encryptedContent, message.timestamp, DeliveryMethod.VPS)
                }
            }
        }
        crossPlatformMesh.addMessageCallback { message ->
            received.trySend { handleMeshMessage(message) }
        }
        // An edit or delete for everyone, ours or the peer's, rewrites the stored message the chat
        // shows; a message already deleted for this device alone stays as it is.
        messageActionsManager.addEditCallback { messageId, newContent ->
            scope.launch {
                messageDao.getMessageById(messageId)?.let { messageDao.update(it.copy(editedContent = newContent, editedAt = System.currentTimeMillis())) }
            }
        }
        messageActionsManager.addDeleteCallback { messageId ->
            scope.launch {
                messageDao.getMessageById(messageId)?.takeIf { !it.isDeleted }?.let { messageDao.update(it.copy(isDeletedForEveryone = true)) }
            }
        }
        // A message the linked browser sends goes out as if typed here.
        webSessionManager.addBrowserMessageListener { recipient, text -> scope.launch { sendTextMessage(recipient, text) } }
        // A check-in session resumed after a restart reaches its contact as the chat's one does.
        CheckInManager.getInstance(context).run {
            onMessageSend = { message -> activeSession.value?.let { sendCheckInMessage(it.contactPublicKey, message) } }
        }
    }

    fun getAllContacts(): Flow<List<Contact>> = contactDao.getAllContacts()

    fun getContact(publicKey: String): Flow<Contact?> = contactDao.getContactFlow(publicKey)

    fun getConversations(): Flow<List<Conversation>> = conversations

    fun getMessagesForContact(publicKey: String): Flow<List<Message>> =
        messageDao.getMessagesForContact(publicKey).map { messages -> messages.map(::withKeptMedia) }.flowOn(Dispatchers.IO)

    /** The file a large medium of message [id] is kept in; sent and received copies are kept apart. */
    private fun mediaFile(id: String, fromMe: Boolean) =
        File(context.filesDir, "media/" + UUID.nameUUIDFromBytes("$fromMe/$id".toByteArray()))

    /** [message] with its medium read back from its file when it is too large for the row. */
    private fun withKeptMedia(message: Message): Message {
        if (message.mediaType == null || message.mediaData != null) return message
        val file = mediaFile(message.id, message.isFromMe)
        return if (file.exists()) message.copy(mediaData = file.readBytes()) else message
    }

    /** [mediaData] as the row of message [id] keeps it: null when large, written to its file instead. */
    private fun keepMedia(id: String, fromMe: Boolean, mediaData: ByteArray?): ByteArray? {
        if (mediaData == null || mediaData.size <= LARGE_MEDIA_BYTES) return mediaData
        mediaFile(id, fromMe).apply { parentFile?.mkdirs() }.writeBytes(mediaData)
        return null
    }

    /**
     * Save [publicKey] as a contact. A known contact keeps its other fields and only takes the
     * new alias; group sender names are then refreshed so they show it.
     */
    suspend fun addContact(publicKey: String, alias: String) {
        val existing = contactDao.getContactByPublicKey(publicKey)
        if (existing == null) {
            contactDao.insert(Contact(publicKey = publicKey, alias = alias))
        } else if (existing.alias != alias) {
            contactDao.update(existing.copy(alias = alias))
            contactAliases = contactAliases + (publicKey to alias)
            MessageRepositoryUpdateContactAliasBlock(this)()
        }
    }

    /** Contacts the user has blocked, in contact-list order. */
    fun getBlockedContacts(): Flow<List<Contact>> =
        contactDao.getAllContacts().map { contacts -> contacts.filter { it.isBlocked } }

    /**
     * Block or unblock [publicKey]; nothing a blocked contact sends is stored. A key that is not a
     * contact yet is saved as one, under the short form of the key the conversation list shows.
     */
    suspend fun setContactBlocked(publicKey: String, blocked: Boolean) {
        val existing = contactDao.getContactByPublicKey(publicKey)
        if (existing == null) {
            contactDao.insert(Contact(publicKey = publicKey, alias = publicKey.take(8) + "...", isBlocked = blocked))
        } else {
            contactDao.update(existing.copy(isBlocked = blocked))
        }
    }

    /** Delete every message exchanged with [publicKey] from this device. */
    suspend fun deleteConversation(publicKey: String) {
        messageDao.deleteConversation(publicKey)
    }

    /** Delete the message [messageId] from this device only (the peer keeps its copy). */
    suspend fun deleteMessageForMe(messageId: String) {
        messageDao.getMessageById(messageId)?.let { messageDao.update(it.copy(isDeleted = true)) }
        messageActionsManager.deleteMessageLocally(messageId)
    }

    /**
     * Mark every message received from [publicKey] as read, which clears its unread count. While
     * "Read receipts" is on, the sender gets a read receipt naming the messages that became read.
     */
    suspend fun markConversationAsRead(publicKey: String) {
        val unread = messageDao.getMessagesForContact(publicKey).first().filter { !it.isFromMe && !it.isRead }.map { it.id }
        messageDao.markConversationAsRead(publicKey)
        if (unread.isNotEmpty() && context.dataStore.data.first()[SettingsViewModel.KEY_READ_RECEIPTS] != false) {
            val receipt = JSONObject().put("type", "read").put("messageIds", JSONArray(unread)).toString()
            // On the repository's scope: the chat that marked them read may close before it is sent.
            scope.launch { sendPayload(publicKey, receipt) }
        }
    }

    suspend fun sendTextMessage(recipientPublicKey: String, content: String): Result<Message> {
        val message = outgoingMessage(recipientPublicKey, content)
        return deliver(message, content) { encrypted ->
            MessageRepositorySendTextMessageMeshSentBlock(this, recipientPublicKey, textEnvelope(message.id, encrypted))()
        }
    }

    /**
     * Send [content] as a reply to [original]: the peer gets the actions manager's reply form,
     * the stored copy keeps the text and names the original by [Message.replyToId].
     */
    suspend fun sendReplyMessage(recipientPublicKey: String, original: Message, content: String): Result<Message> {
        val message = outgoingMessage(recipientPublicKey, content).copy(replyToId = original.id)
        return deliver(message, messageActionsManager.createReplyContent(original, content)) { encrypted ->
            MessageRepositorySendTextMessageMeshSentBlock(this, recipientPublicKey, textEnvelope(message.id, encrypted))()
        }
    }

    /**
     * Send media with an optional caption. It travels as a media JSON object (kind, Base64 data,
     * caption), the form other platforms send too.
     */
    suspend fun sendMediaMessage(
        receiverPublicKey: String,
        mediaType: MediaType,
        mediaData: ByteArray,
        caption: String = ""
    ): Result<Message> {
        val message = outgoingMessage(receiverPublicKey, caption, mediaType, mediaData).let { it.copy(mediaData = keepMedia(it.id, true, mediaData)) }
        val payload = JSONObject().apply {
            put("type", "media")
            put("messageId", message.id)
            put("mediaType", if (mediaType == MediaType.IMAGE) "photo" else mediaType.name.lowercase())
            put("content", Base64.encodeToString(mediaData, Base64.NO_WRAP))
            put("size", mediaData.size)
            if (caption.isNotEmpty()) put("caption", caption)
        }.toString()
        return deliver(message, payload, viaIpfs = mediaData.size > LARGE_MEDIA_BYTES) { encrypted ->
            MessageRepositorySendMediaMessageMeshSentBlock(this, receiverPublicKey, Base64.encodeToString(encrypted, Base64.NO_WRAP))()
        }
    }

    /** Send a location share ([LocationMessage] wire text) as a location message. */
    suspend fun sendLocationMessage(recipientPublicKey: String, content: String): Result<Message> {
        val message = outgoingMessage(recipientPublicKey, content, MediaType.LOCATION)
        return deliver(message, content) { encrypted ->
            MessageRepositorySendTextMessageMeshSentBlock(this, recipientPublicKey, textEnvelope(message.id, encrypted))()
        }
    }

    /**
     * A live-location update or stop: rewrites the message that started session [sessionId] and
     * sends the new state to the peer, whose copy is rewritten the same way. Without such a
     * message the update is sent as a new location message.
     */
    suspend fun updateLocationMessage(recipientPublicKey: String, content: String, sessionId: String) {
        val existing = findLocationMessage(recipientPublicKey, sessionId, fromMe = true)
        if (existing == null) {
            sendLocationMessage(recipientPublicKey, content)
            return
        }
        messageDao.update(existing.copy(content = content, editedAt = System.currentTimeMillis()))
        sendPayload(recipientPublicKey, content)
    }

    /**
     * Set the wallpaper of the conversation with [conversationPublicKey]. [wallpaperBytes] (or
     * [imageBytes] when absent) is what is kept. A change of ours ([outgoing]) is sent to the peer;
     * one from the peer is dropped when older than the wallpaper already set.
     */
    suspend fun setWallpaper(
        conversationPublicKey: String,
        imageBytes: ByteArray,
        fromPublicKey: String,
        timestamp: Long?,
        outgoing: Boolean,
        wallpaperBytes: ByteArray? = null,
        base64Image: String? = null
    ) {
        val bytes = wallpaperBytes ?: imageBytes
        val setAt = timestamp ?: System.currentTimeMillis()
        if (!outgoing && setAt < wallpaperPrefs.getLong("ts_$conversationPublicKey", 0L)) return

        wallpaperPrefs.edit()
            .putString("wp_$conversationPublicKey", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .putLong("ts_$conversationPublicKey", setAt)
            .apply()
        _wallpapers.value = _wallpapers.value + (conversationPublicKey to bytes)
        Log.d(TAG, "Wallpaper for ${conversationPublicKey.take(8)} set by ${fromPublicKey.take(8)}")

        if (outgoing) {
            val payload = JSONObject().apply {
                put("wallpaper", Base64.encodeToString(bytes, Base64.NO_WRAP))
                if (base64Image != null) put("image", base64Image)
                put("timestamp", setAt)
            }
            sendPayload(conversationPublicKey, "$WALLPAPER_PREFIX$payload")
        }
    }

    /** Store this identity's profile picture, or remove it when [imageData] is null. */
    fun setMyProfilePicture(imageData: ByteArray?) {
        val editor = profilePrefs.edit()
        if (imageData == null) {
            editor.remove("profile_picture")
        } else {
            editor.putString("profile_picture", Base64.encodeToString(imageData, Base64.NO_WRAP))
        }
        editor.apply()
    }

    /** Keep [session] (its JSON) as the Double Ratchet session with [publicKey], replacing any kept before. */
    fun saveRatchetSession(publicKey: String, session: RatchetSession) {
        ratchetPrefs.edit().putString(publicKey, session.toJSON().toString()).apply()
    }

    /**
     * Send the display name and profile picture to every contact, who then show them, and the
     * profile links, which they show only while "Show profile links" is on.
     */
    suspend fun broadcastProfileToAllContacts() {
        val settings = context.dataStore.data.first()
        val payload = JSONObject().apply {
            put("displayName", settings[SettingsViewModel.KEY_DISPLAY_NAME] ?: "")
            profilePrefs.getString("profile_picture", null)?.let { put("profilePicture", it) }
        }
        val links = profileLinksManager.ownLinksVisibilityMessage(settings[SettingsViewModel.KEY_SHOW_PROFILE_LINKS] == true)
        for (contact in contactDao.getAllContactsList()) {
            sendPayload(contact.publicKey, "$PROFILE_PREFIX$payload")
            sendPayload(contact.publicKey, links)
        }
    }

    /** Send a safety check-in message to [recipientPublicKey] in the background; it is not kept as a chat message. */
    fun sendCheckInMessage(recipientPublicKey: String, message: CheckInMessage) {
        scope.launch { sendPayload(recipientPublicKey, message.toMessageString()) }
    }

    /**
     * A delivery or read receipt encrypted by the peer that sent it, whose key is found by trying
     * those of contacts and conversations. It names the message(s) it confirms.
     */
    suspend fun handleiOSEncryptedReceipt(encryptedBase64: String) {
        val sealed = try {
            Base64.decode(encryptedBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Receipt is not Base64")
            return
        }
        val candidates = (contactDao.getAllContactsList().map { it.publicKey } +
            conversations.first().map { it.participantPublicKey }).distinct()
        val receipt = candidates.firstNotNullOfOrNull { key ->
            try {
                JSONObject(cryptoManager.decryptMessageToString(sealed, key))
            } catch (e: Exception) {
                null
            }
        }
        if (receipt == null) {
            Log.w(TAG, "Receipt from an unknown sender")
            return
        }
        applyReceipt(receipt)
    }

    /** Mark the message(s) a delivery or read [receipt] names as delivered or read. */
    private suspend fun applyReceipt(receipt: JSONObject) {
        val ids = receipt.optJSONArray("messageIds")?.let { array -> List(array.length()) { array.getString(it) } }
            ?: listOfNotNull(receipt.optString("messageId").takeIf { it.isNotEmpty() })
        val isRead = receipt.optString("type").contains("read", ignoreCase = true)
        for (id in ids) {
            if (isRead) messageDao.markAsReadById(id) else messageDao.markAsDeliveredById(id)
        }
    }

    private fun outgoingMessage(
        recipientPublicKey: String,
        content: String,
        mediaType: MediaType? = null,
        mediaData: ByteArray? = null
    ) = Message(
        senderPublicKey = cryptoManager.getPublicKeyString(),
        recipientPublicKey = recipientPublicKey,
        content = content,
        isFromMe = true,
        mediaType = mediaType,
        mediaData = mediaData
    )

    /**
     * Store [message], then send [payload] encrypted for its recipient: over the mesh through
     * [meshSend] when the peer is connected there, through the relay otherwise or when the mesh
     * send fails ([viaIpfs]: uploaded to IPFS, its CID queued at the relay). What goes through
     * the relay also asks it to push a notification to the recipient. The stored copy records the
     * transport used, or that sending failed.
     */
    private suspend fun deliver(message: Message, payload: String, viaIpfs: Boolean = false, meshSend: suspend (ByteArray) -> Boolean): Result<Message> {
        messageDao.insert(message)
        webSessionManager.notifyNewMessage(message.id, message.content, message.senderPublicKey, message.recipientPublicKey, true, message.timestamp)
        val recipient = message.recipientPublicKey
        return try {
            val encrypted = cryptoManager.encryptMessage(payload, recipient)
            val meshSent = crossPlatformMesh.isPeerReachable(recipient) && try {
                meshSend(encrypted)
            } catch (e: Exception) {
                Log.w(TAG, "Mesh send to ${recipient.take(8)} failed: ${e.message}")
                false
            }
            val sent = meshSent || if (viaIpfs) sendViaIpfs(recipient, message.id, encrypted) else vpsClient.sendMessage(recipient, encrypted, message.id)
            if (sent && !meshSent) pushTo(message)
            val stored = message.copy(deliveryMethod = if (meshSent) DeliveryMethod.MESH else DeliveryMethod.VPS, isFailed = !sent)
            messageDao.update(stored)
            if (sent) Result.success(stored) else Result.failure(IOException("Message ${message.id} could not be sent"))
        } catch (e: Exception) {
            messageDao.update(message.copy(isFailed = true))
            Result.failure(e)
        }
    }

    /**
     * Upload [encrypted] in its mesh envelope to IPFS and queue its CID for [recipient], who fetches
     * it from the gateway; the upload is tracked until it is delivered or expires.
     */
    private suspend fun sendViaIpfs(recipient: String, id: String, encrypted: ByteArray): Boolean {
        val cid = vpsClient.uploadToIPFS(textEnvelope(id, encrypted)) ?: return false
        ipfsCleanupService.trackSentMessage(cid, id, recipient)
        return vpsClient.notifyVPSQueue(recipient, cid)
    }

    /** Ask the relay to push [message]'s notification to its recipient, as group messages do. */
    private fun pushTo(message: Message) = scope.launch {
        val name = context.dataStore.data.first()[MainViewModel.KEY_DISPLAY_NAME].orEmpty()
        val data = mapOf("type" to "message", "senderKey" to message.senderPublicKey, "messageId" to message.id) +
            listOfNotNull(
                name.takeIf { it.isNotEmpty() }?.let { "senderName" to it },
                message.content.takeIf { message.mediaType == null }?.let { "preview" to it.take(100) }
            )
        vpsClient.sendPushNotification(message.recipientPublicKey, "message", name, "New message", data)
    }

    /** Send [content] that is not kept as a chat message (profile, wallpaper, location update). */
    private suspend fun sendPayload(recipientPublicKey: String, content: String) {
        try {
            val encrypted = cryptoManager.encryptMessage(content, recipientPublicKey)
            val id = UUID.randomUUID().toString()
            val meshSent = crossPlatformMesh.isPeerReachable(recipientPublicKey) && try {
                MessageRepositorySendTextMessageMeshSentBlock(this, recipientPublicKey, textEnvelope(id, encrypted))()
            } catch (e: Exception) {
                false
            }
            if (!meshSent && !vpsClient.sendMessage(recipientPublicKey, encrypted, id)) {
                Log.w(TAG, "Could not send to ${recipientPublicKey.take(8)}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send to ${recipientPublicKey.take(8)} failed: ${e.message}")
        }
    }

    /** The mesh form of an encrypted text: its id and Base64 ciphertext in a JSON object. */
    private fun textEnvelope(id: String, encrypted: ByteArray): String = JSONObject().apply {
        put("id", id)
        put("encryptedContent", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        put("timestamp", System.currentTimeMillis())
    }.toString()

    /**
     * An envelope fetched from IPFS for us. A one-to-one one (large media) holds a message's id and
     * encrypted payload in mesh form; once taken it is tracked, which tells the sender it arrived.
     */
    private suspend fun receiveFromIpfs(message: VPSMessage) {
        val envelope = try {
            JSONObject(String(message.encryptedContent, Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable IPFS envelope ${message.id}")
            return
        }
        val encrypted = envelope.optString("encryptedContent").ifEmpty { return }
        val id = envelope.optString("id").ifEmpty { message.id }
        receive(message.senderPublicKey, id, Base64.decode(encrypted, Base64.DEFAULT), envelope.optLong("timestamp", message.timestamp), DeliveryMethod.VPS)
        ipfsCleanupService.trackReceivedMessage(message.id, message.senderPublicKey)
    }

    private suspend fun handleMeshMessage(message: CrossPlatformMessage) {
        try {
            val sentAt = ((message.timestamp + REFERENCE_DATE_OFFSET) * 1000).toLong()
            when (message.type) {
                MessageType.TEXT_MESSAGE.name -> {
                    val envelope = JSONObject(message.payload)
                    val encrypted = Base64.decode(envelope.getString("encryptedContent"), Base64.DEFAULT)
                    val id = envelope.optString("id").ifEmpty { message.id }
                    receive(message.senderPublicKey, id, encrypted, sentAt, DeliveryMethod.MESH)
                }
                MessageType.MEDIA_MESSAGE.name ->
                    receive(message.senderPublicKey, message.id, Base64.decode(message.payload, Base64.DEFAULT), sentAt, DeliveryMethod.MESH)
                MessageType.ACK.name -> MessageRepositoryInitialize9Block(this, message.payload)()
                "GROUP_MESSAGE" -> groupManager.handleIncomingGroupEnvelope(message.payload, message.senderPublicKey)
                "GROUP_UPDATE" -> groupManager.handleGroupUpdate(message.payload, message.senderPublicKey)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unreadable ${message.type} from ${message.senderPublicKey.take(8)}: ${e.message}")
        }
    }

    /**
     * Decrypt what [senderPublicKey] sent and act on it: group payloads go to the group manager,
     * typing indicators, message actions (edit, delete, pin), reactions, scheduled-call invites and
     * answers, profile links and safety check-ins to their managers, profile and wallpaper changes
     * are applied (the profile's name becomes the contact's), a read receipt marks the messages it
     * names as read, a live-location update rewrites its session's message, and anything else is
     * stored as a received message (once per id). Past the group payloads, nothing a blocked
     * contact sends applies.
     */
    private suspend fun receive(senderPublicKey: String, id: String, encrypted: ByteArray, timestamp: Long, method: DeliveryMethod) {
        val content = try {
            cryptoManager.decryptMessageToString(encrypted, senderPublicKey)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot decrypt message $id from ${senderPublicKey.take(8)}: ${e.message}")
            return
        }
        when {
            content.startsWith(GROUP_MESSAGE_PREFIX) -> groupManager.handleIncomingGroupMessage(content, senderPublicKey)
            content.startsWith(GroupManager.GROUP_UPDATE_PREFIX) -> groupManager.handleGroupUpdate(content, senderPublicKey)
            // Nothing else a blocked contact sends applies: no message, typing, action, reaction, wallpaper or profile.
            contactDao.getContactByPublicKey(senderPublicKey)?.isBlocked == true -> Log.d(TAG, "Dropped $id from blocked ${senderPublicKey.take(8)}")
            typingIndicatorManager.isTypingMessage(content) -> typingIndicatorManager.handleIncomingTypingIndicator(content, senderPublicKey)
            // An edit or a delete for everyone applies only to a message its sender wrote.
            messageActionsManager.isActionMessage(content) -> JSONObject(content.removePrefix(MessageActionsManager.ACTION_PREFIX_IOS)).let { action ->
                if (action.optString("actionType") !in setOf("editMessage", "deleteForEveryone") ||
                    messageDao.getMessageById(action.optString("targetMessageId"))?.senderPublicKey == senderPublicKey
                ) messageActionsManager.handleIncomingAction(content, senderPublicKey)
            }
            messageReactionManager.isReactionMessage(content) -> messageReactionManager.handleIncomingReaction(content, senderPublicKey)
            content.trimStart().startsWith("{") && content.contains("\"type\":\"scheduled_call_invite\"") ->
                scheduledCallManager.handleIncomingScheduledCall(JSONObject(content))
            content.trimStart().startsWith("{") && content.contains("\"type\":\"scheduled_call_response\"") ->
                scheduledCallManager.handleScheduledCallResponse(JSONObject(content), senderPublicKey)
            content.trimStart().startsWith("{") && content.contains("\"type\":\"read\"") -> applyReceipt(JSONObject(content))
            content.startsWith(WALLPAPER_PREFIX) -> {
                val json = JSONObject(content.removePrefix(WALLPAPER_PREFIX))
                setWallpaper(
                    conversationPublicKey = senderPublicKey,
                    imageBytes = Base64.decode(json.getString("wallpaper"), Base64.DEFAULT),
                    fromPublicKey = senderPublicKey,
                    timestamp = json.optLong("timestamp", timestamp),
                    outgoing = false
                )
            }
            content.startsWith(PROFILE_PREFIX) -> {
                val json = JSONObject(content.removePrefix(PROFILE_PREFIX))
                val contact = contactDao.getContactByPublicKey(senderPublicKey) ?: return
                val picture = json.optString("profilePicture").takeIf { it.isNotEmpty() }
                    ?.let { Base64.decode(it, Base64.DEFAULT) }
                contactDao.update(contact.copy(alias = json.optString("displayName").ifEmpty { contact.alias }, profilePicture = picture))
            }
            profileLinksManager.isLinksVisibilityMessage(content) -> profileLinksManager.processIncomingVisibility(senderPublicKey, content)
            CheckInMessage.isCheckInMessage(content) -> CheckInManager.getInstance(context).processIncomingCheckInMessage(senderPublicKey, content)
            else -> storeReceived(senderPublicKey, id, content, timestamp, method)
        }
    }

    private suspend fun storeReceived(senderPublicKey: String, id: String, content: String, timestamp: Long, method: DeliveryMethod) {
        val location = LocationMessage.fromMessageString(content)
        // The map follows a live share by its session id; a stopped share leaves it where it was.
        if (location != null && location.isLive && location.sessionId != null) {
            if (location.isStopped) LocationSharingManager.clearTrackedLiveLocation(location.sessionId)
            else LocationSharingManager.trackReceivedLiveLocation(location.sessionId, location.latitude, location.longitude)
        }
        if (location != null && location.isUpdate && location.sessionId != null) {
            val existing = findLocationMessage(senderPublicKey, location.sessionId, fromMe = false)
            if (existing != null) {
                messageDao.update(existing.copy(content = content, editedAt = timestamp))
                return
            }
        }
        var text = content
        var mediaType: MediaType? = if (location != null) MediaType.LOCATION else null
        var mediaData: ByteArray? = null
        var messageId = id
        // A reply is stored as its text, naming the message it answers.
        val reply = messageActionsManager.parseReply(content)
        if (reply != null) text = reply.replyContent
        if (content.trimStart().startsWith("{") && content.contains("\"type\":\"media\"")) {
            val json = JSONObject(content)
            text = json.optString("caption", "")
            mediaType = GroupManager.mapIOSMediaType(json.optString("mediaType", ""))
            mediaData = json.optString("content").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) }
            messageId = json.optString("messageId").ifEmpty { id }
        }
        if (messageDao.getMessageById(messageId) != null) return
        messageDao.insert(
            Message(
                id = messageId,
                senderPublicKey = senderPublicKey,
                recipientPublicKey = cryptoManager.getPublicKeyString(),
                content = text,
                timestamp = timestamp,
                isFromMe = false,
                isDelivered = true,
                deliveryMethod = method,
                mediaType = mediaType,
                mediaData = keepMedia(messageId, false, mediaData),
                replyToId = reply?.originalMessageId?.ifEmpty { null }
            )
        )
        webSessionManager.notifyNewMessage(messageId, text, senderPublicKey, cryptoManager.getPublicKeyString(), false, timestamp)
    }

    private suspend fun findLocationMessage(publicKey: String, sessionId: String, fromMe: Boolean): Message? =
        messageDao.getMessagesForContact(publicKey).first().lastOrNull { message ->
            message.isFromMe == fromMe && message.mediaType == MediaType.LOCATION &&
                LocationMessage.fromMessageString(message.content)?.sessionId == sessionId
        }
}
