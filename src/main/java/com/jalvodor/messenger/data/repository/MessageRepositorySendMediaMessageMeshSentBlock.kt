/*
 * Sends one encrypted media payload to a recipient key over the repository's cross-platform mesh,
 * tagged MEDIA_MESSAGE.
 */
package com.jalvodor.messenger.data.repository

class MessageRepositorySendMediaMessageMeshSentBlock(
    private val repository: MessageRepository,
    private val recipientPublicKey: String,
    private val encryptedBase64: String?
) {
    suspend operator fun invoke(): Boolean {
        // A null payload throws a NullPointerException here, so nothing is sent.
        repository.crossPlatformMesh.sendMessage(recipientPublicKey, encryptedBase64!!, "MEDIA_MESSAGE")
        return true
    }
}
