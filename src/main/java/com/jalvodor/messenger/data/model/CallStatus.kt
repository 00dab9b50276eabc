/*
 * Lists the five outcomes a call history entry can record.
 */
package com.jalvodor.messenger.data.model

enum class CallStatus {
    COMPLETED, MISSED, DECLINED, NO_ANSWER, FAILED
}
