/*
 * Abstract rewrite request whose getters are package-private, so code outside the package reads it
 * only through equals, hashCode and toString.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.mlkit.genai.proofreading.StreamingCallback;

public abstract class RewriteRequest {
    /**
     * Marks tone, override request kind and max decode steps as set to 0 and installs default user
     * properties. A build straight after this succeeds, and callers only override what they need.
     */
    public static RewriteRequestBuilder builder(String str) {
        RewriteRequestBuilderImpl rewriteRequestBuilderImpl = new RewriteRequestBuilderImpl();
        // A null message throws NullPointerException here, before any builder is returned.
        rewriteRequestBuilderImpl.setMessage(str);
        rewriteRequestBuilderImpl.setTone(0);
        rewriteRequestBuilderImpl.setOverrideRequestKind(0);
        rewriteRequestBuilderImpl.setMaxDecodeSteps(0);
        rewriteRequestBuilderImpl.setUserProperties(UserProperties.DEFAULT);
        return rewriteRequestBuilderImpl;
    }

    abstract int getMaxDecodeSteps();

    abstract int getOverrideRequestKind();

    abstract int getTone();

    abstract UserProperties getUserProperties();

    abstract String getMessage();

    abstract StreamingCallback getStreamingCallback();

    RewriteRequest() {
    }
}
