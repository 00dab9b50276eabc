/*
 * Names why a call ended; renaming a constant changes what the peer receives.
 */
package com.jalvodor.messenger.service

/**
 * Why a call ended. The name is sent to the peer as the end signal's payload, so the constant
 * names are part of the wire format.
 */
enum class CallEndReason {
    HUNG_UP,
    DECLINED,
    NO_ANSWER,
    PEER_ENDED,
    MISSED,
    ERROR,
    CONNECTION_LOST,
    ANSWERED_ELSEWHERE
}
