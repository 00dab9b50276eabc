/*
 * Invoking it runs refreshAllSenderNames on the repository's group manager and returns nothing.
 */
package com.jalvodor.messenger.data.repository

class MessageRepositoryUpdateContactAliasBlock(
    private val repository: MessageRepository
) {
    suspend operator fun invoke() {
        repository.groupManager.refreshAllSenderNames()
    }
}
