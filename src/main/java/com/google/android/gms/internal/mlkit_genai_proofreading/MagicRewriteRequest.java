/*
 * Immutable rewrite request as produced by RewriteRequestBuilderImpl. It holds the message, the
 * tone, an optional streaming callback, the override request kind and the user properties, and
 * implements value-based equals, hashCode and toString. The maximum decode step count is not
 * stored in a field; getMaxDecodeSteps always returns 0.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.mlkit.genai.proofreading.StreamingCallback;

final class MagicRewriteRequest extends RewriteRequest {
    private final String message;
    private final int tone;
    private final StreamingCallback streamingCallback;
    private final int overrideRequestKind;
    private final UserProperties userProperties;

    MagicRewriteRequest(String str, int i, StreamingCallback streamingCallback, int i2, int i3, UserProperties userProperties, ConstructorMarker constructorMarker) {
        super();
        this.message = str;
        this.tone = i;
        this.streamingCallback = streamingCallback;
        this.overrideRequestKind = i2;
        this.userProperties = userProperties;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequest
    final int getMaxDecodeSteps() {
        return 0;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequest
    final int getOverrideRequestKind() {
        return this.overrideRequestKind;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequest
    final int getTone() {
        return this.tone;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequest
    final UserProperties getUserProperties() {
        return this.userProperties;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequest
    final String getMessage() {
        return this.message;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequest
    final StreamingCallback getStreamingCallback() {
        return this.streamingCallback;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof RewriteRequest) {
            RewriteRequest rewriteRequest = (RewriteRequest) obj;
            // The message is non-null when the builder made this request, because setMessage
            // rejects null, so calling equals on it cannot fail.
            if (this.message.equals(rewriteRequest.getMessage()) && this.tone == rewriteRequest.getTone()) {
                StreamingCallback streamingCallback = this.streamingCallback;
                // Two requests without a streaming callback match. When one is present, the
                // callbacks' own equals decides.
                if ((streamingCallback == null ? rewriteRequest.getStreamingCallback() == null : streamingCallback.equals(rewriteRequest.getStreamingCallback())) && this.overrideRequestKind == rewriteRequest.getOverrideRequestKind()) {
                    rewriteRequest.getMaxDecodeSteps();
                    // User properties take part in equality but not in the hash. Equal requests
                    // still hash alike, because that term is the same for all requests.
                    if (this.userProperties.equals(rewriteRequest.getUserProperties())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in as h = (h ^ field) * 1000003, starting from the message hash,
        // with int overflow wrapping silently. A null streaming callback contributes 0, and the
        // max decode steps term is 0.
        int iHashCode = (this.message.hashCode() ^ 1000003) * 1000003;
        StreamingCallback streamingCallback = this.streamingCallback;
        // the user properties contribute a fixed hash
        return ((((((((iHashCode ^ this.tone) * 1000003) ^ (streamingCallback == null ? 0 : streamingCallback.hashCode())) * 1000003) ^ this.overrideRequestKind) * 1000003) ^ 0) * 1000003) ^ 0xf4696;
    }

    @Override
    public final String toString() {
        String string = String.valueOf(this.streamingCallback);
        // The maxDecodeSteps and userProperties parts of this text are fixed and are not read from
        // fields.
        return "MagicRewriteRequest{message=" + this.message + ", tone=" + this.tone + ", streamingCallback=" + string + ", overrideRequestKind=" + this.overrideRequestKind + ", maxDecodeSteps=0, userProperties=UserProperties{isMinorUser=false}}";
    }
}
