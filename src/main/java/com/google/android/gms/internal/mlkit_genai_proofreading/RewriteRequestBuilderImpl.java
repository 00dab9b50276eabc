/*
 * Collects request fields and produces a MagicRewriteRequest. Object fields count as set when
 * non-null. The three int fields are tracked in setBits because 0 is a legal value. build either
 * returns a request or throws, listing every missing property.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.mlkit.genai.proofreading.StreamingCallback;

final class RewriteRequestBuilderImpl extends RewriteRequestBuilder {
    private String message;
    /**
     * Bit 1 is tone, bit 2 is overrideRequestKind and bit 4 is maxDecodeSteps, so all three set
     * gives 7.
     */
    private byte setBits;
    private StreamingCallback streamingCallback;
    private UserProperties userProperties;
    private int tone;
    private int overrideRequestKind;

    RewriteRequestBuilderImpl() {
    }

    /**
     * Package-private and called by RewriteRequest.builder, so the message is fixed when the
     * builder is created.
     */
    final RewriteRequestBuilder setMessage(String str) {
        if (str == null) {
            throw new NullPointerException("Null message");
        }
        this.message = str;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequestBuilder
    public final RewriteRequestBuilder setUserProperties(UserProperties userProperties) {
        if (userProperties == null) {
            throw new NullPointerException("Null userProperties");
        }
        this.userProperties = userProperties;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequestBuilder
    public final RewriteRequest build() {
        if (this.setBits == 7 && this.message != null && this.userProperties != null) {
            // The 0 passed here is the max decode steps argument, whatever value setMaxDecodeSteps
            // received.
            return new MagicRewriteRequest(this.message, this.tone, this.streamingCallback, this.overrideRequestKind, 0, this.userProperties, null);
        }
        // Example: with the message present, setBits 1 and userProperties null, the text reads
        // "Missing required properties: overrideRequestKind maxDecodeSteps userProperties".
        StringBuilder sb = new StringBuilder();
        if (this.message == null) {
            sb.append(" message");
        }
        if ((this.setBits & 1) == 0) {
            sb.append(" tone");
        }
        if ((this.setBits & 2) == 0) {
            sb.append(" overrideRequestKind");
        }
        if ((this.setBits & 4) == 0) {
            sb.append(" maxDecodeSteps");
        }
        if (this.userProperties == null) {
            sb.append(" userProperties");
        }
        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequestBuilder
    public final RewriteRequestBuilder setMaxDecodeSteps(int i) {
        // Only bit 4 is recorded; the request built later reports 0 for this value.
        this.setBits = (byte) (this.setBits | 4);
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequestBuilder
    public final RewriteRequestBuilder setOverrideRequestKind(int i) {
        this.overrideRequestKind = i;
        this.setBits = (byte) (this.setBits | 2);
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequestBuilder
    public final RewriteRequestBuilder setTone(int i) {
        this.tone = i;
        this.setBits = (byte) (this.setBits | 1);
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.RewriteRequestBuilder
    public final RewriteRequestBuilder setStreamingCallback(StreamingCallback streamingCallback) {
        // Optional, so it has no bit and null is accepted; null means no streaming listener is
        // attached at inference time.
        this.streamingCallback = streamingCallback;
        return this;
    }
}
