/*
 * Names the call-signal kinds; fromJson matches upper-cased type strings to these names.
 */
package com.jalvodor.messenger.network.vps

enum class CallSignalType { OFFER, ANSWER, ICE_CANDIDATE, CALL_REQUEST, CALL_ACCEPT, CALL_REJECT, CALL_END, AUDIO_DATA }
