/*
 * Sends one encrypted JSON text payload to a recipient key over the mesh, tagged TEXT_MESSAGE.
 */
package com.jalvodor.messenger.data.repository

class MessageRepositorySendTextMessageMeshSentBlock(
    private val repository: MessageRepository,
    private val recipientPublicKey: String,
    private val encryptedJson: String
) {
    suspend operator fun invoke(): Boolean {
        repository.crossPlatformMesh.sendMessage(recipientPublicKey, encryptedJson, "TEXT_MESSAGE")
        // Returns true whenever sendMessage finishes without throwing.
        return true
    }
}
