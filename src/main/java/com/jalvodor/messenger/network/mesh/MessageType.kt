package com.jalvodor.messenger.network.mesh

/**
 * Types of messages that flow through the mesh.
 */
enum class MessageType {
    /**
     * Kinds of traffic the mesh carries, from identity exchange to relaying.
     */
    IDENTITY_EXCHANGE,
    TEXT_MESSAGE,
    MEDIA_MESSAGE,
    CALL_SIGNAL,
    ACK,
    RELAY
}
