/*
 * Chaining builder contract for rewrite requests: each setter returns the builder, and build
 * produces the request. Its package-private constructor keeps the implementations in this package.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.mlkit.genai.proofreading.StreamingCallback;

public abstract class RewriteRequestBuilder {
    public abstract RewriteRequest build();

    public abstract RewriteRequestBuilder setMaxDecodeSteps(int i);

    public abstract RewriteRequestBuilder setOverrideRequestKind(int i);

    public abstract RewriteRequestBuilder setStreamingCallback(StreamingCallback streamingCallback);

    public abstract RewriteRequestBuilder setTone(int i);

    public abstract RewriteRequestBuilder setUserProperties(UserProperties userProperties);

    RewriteRequestBuilder() {
    }
}
