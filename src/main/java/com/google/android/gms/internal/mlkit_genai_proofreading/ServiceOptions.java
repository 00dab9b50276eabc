/*
 * Abstract client options. builder stores the given AiCore client and a NoOpDownloadCallback as
 * the default, so callers must still call setFeature before build succeeds.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public abstract class ServiceOptions {
    public static ServiceOptionsBuilder builder(AiCoreClient aiCoreClient) {
        ServiceOptionsBuilderImpl serviceOptionsBuilderImpl = new ServiceOptionsBuilderImpl();
        serviceOptionsBuilderImpl.setAiCoreClient(aiCoreClient);
        serviceOptionsBuilderImpl.setDownloadCallback(new NoOpDownloadCallback());
        return serviceOptionsBuilderImpl;
    }

    abstract AiCoreClient getAiCoreClient();

    abstract Feature getFeature();

    abstract DownloadCallback getDownloadCallback();

    ServiceOptions() {
    }
}
