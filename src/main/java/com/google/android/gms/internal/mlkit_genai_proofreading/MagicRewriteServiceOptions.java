/*
 * Immutable options value holding the AiCore client, the download callback and the feature.
 * MagicRewriteClient.create reads these three to build a client. The fields are assumed non-null,
 * which ServiceOptionsBuilderImpl.build enforces before constructing this object.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

final class MagicRewriteServiceOptions extends ServiceOptions {
    private final AiCoreClient aiCoreClient;
    private final DownloadCallback downloadCallback;
    private final Feature feature;

    MagicRewriteServiceOptions(AiCoreClient aiCoreClient, DownloadCallback downloadCallback, Feature feature, ConstructorSentinel constructorSentinel) {
        this.aiCoreClient = aiCoreClient;
        this.downloadCallback = downloadCallback;
        this.feature = feature;
    }

    @Override
    final AiCoreClient getAiCoreClient() {
        return this.aiCoreClient;
    }

    @Override
    final Feature getFeature() {
        return this.feature;
    }

    @Override
    final DownloadCallback getDownloadCallback() {
        return this.downloadCallback;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ServiceOptions) {
            ServiceOptions serviceOptions = (ServiceOptions) obj;
            // Calls equals on each field without a null check. This relies on build having
            // rejected nulls, and any ServiceOptions with matching getters compares equal.
            if (this.aiCoreClient.equals(serviceOptions.getAiCoreClient()) && this.downloadCallback.equals(serviceOptions.getDownloadCallback()) && this.feature.equals(serviceOptions.getFeature())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the three hashes in order (client, download callback, feature) as h = (h ^ next) *
        // 1000003, with no multiply after the last XOR.
        return ((((this.aiCoreClient.hashCode() ^ 1000003) * 1000003) ^ this.downloadCallback.hashCode()) * 1000003) ^ this.feature.hashCode();
    }

    @Override
    public final String toString() {
        Feature feature = this.feature;
        DownloadCallback downloadCallback = this.downloadCallback;
        // Calls toString on each field directly, which again relies on all three being non-null.
        return "MagicRewriteServiceOptions{aiCoreClient=" + this.aiCoreClient.toString() + ", downloadCallback=" + downloadCallback.toString() + ", feature=" + feature.toString() + "}";
    }
}
