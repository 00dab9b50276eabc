/*
 * Collects the AiCore client, the download callback and the feature, then produces
 * MagicRewriteServiceOptions. setFeature rejects null at once. The other two setters accept null,
 * and the null is caught only when build checks all three fields.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

final class ServiceOptionsBuilderImpl extends ServiceOptionsBuilder {
    private AiCoreClient aiCoreClient;
    private DownloadCallback downloadCallback;
    private Feature feature;

    ServiceOptionsBuilderImpl() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.ServiceOptionsBuilder
    public final ServiceOptionsBuilder setFeature(Feature feature) {
        if (feature == null) {
            throw new NullPointerException("Null feature");
        }
        this.feature = feature;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.ServiceOptionsBuilder
    public final ServiceOptions build() {
        // Example: builder(client) followed straight away by build, with no setFeature call, fails
        // with "Missing required properties: feature".
        if (this.aiCoreClient == null || this.downloadCallback == null || this.feature == null) {
            StringBuilder sb = new StringBuilder();
            if (this.aiCoreClient == null) {
                sb.append(" aiCoreClient");
            }
            if (this.downloadCallback == null) {
                sb.append(" downloadCallback");
            }
            if (this.feature == null) {
                sb.append(" feature");
            }
            throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
        }
        return new MagicRewriteServiceOptions(this.aiCoreClient, this.downloadCallback, this.feature, null);
    }

    final ServiceOptionsBuilder setAiCoreClient(AiCoreClient aiCoreClient) {
        // Package-private and used by ServiceOptions.builder. A null client is caught at build.
        this.aiCoreClient = aiCoreClient;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.ServiceOptionsBuilder
    public final ServiceOptionsBuilder setDownloadCallback(DownloadCallback downloadCallback) {
        // Replacing the default with null is only caught when build runs.
        this.downloadCallback = downloadCallback;
        return this;
    }
}
