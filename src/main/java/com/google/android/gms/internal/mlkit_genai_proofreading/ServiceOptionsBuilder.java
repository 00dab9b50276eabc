/*
 * Chaining builder contract for service options; the feature must be set before build.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public abstract class ServiceOptionsBuilder {
    public abstract ServiceOptions build();

    public abstract ServiceOptionsBuilder setDownloadCallback(DownloadCallback downloadCallback);

    public abstract ServiceOptionsBuilder setFeature(Feature feature);

    ServiceOptionsBuilder() {
    }
}
