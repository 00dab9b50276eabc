package com.jalvodor.messenger.service

// === Key Rotation ===
data class PendingKeyRotation(
    val oldPublicKey: String,
    val newPublicKey: String,
    val newPrivateKey: ByteArray,
    val initiatedAt: Long,
    val notifiedContacts: List<String>,
    val confirmedContacts: MutableList<String>,
)
