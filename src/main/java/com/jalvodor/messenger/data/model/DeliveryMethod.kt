package com.jalvodor.messenger.data.model

/**
 * Transport used to get the message to the recipient.
 */
enum class DeliveryMethod {
    /**
     * Declaration order fixes each constant's ordinal and the natural compareTo order.
     */
    VPS,
    MESH,
    TOR,
    IPFS
}
