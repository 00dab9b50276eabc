/*
 * Holds one encrypted Base64 receipt and, when invoked, passes it to handleiOSEncryptedReceipt on
 * the repository.
 */
package com.jalvodor.messenger.data.repository

class MessageRepositoryInitialize9Block(
    private val repository: MessageRepository,
    private val encryptedBase64: String
) {
    suspend operator fun invoke() {
        repository.handleiOSEncryptedReceipt(encryptedBase64)
    }
}
