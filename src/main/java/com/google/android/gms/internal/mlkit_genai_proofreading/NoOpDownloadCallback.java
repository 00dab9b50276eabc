/*
 * DownloadCallback whose four hooks do nothing. ServiceOptions.builder installs it as the default,
 * so download start, progress and error events reach no one unless the caller replaces it.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

final class NoOpDownloadCallback implements DownloadCallback {
    NoOpDownloadCallback() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.DownloadCallback
    public final void onStart(Feature feature) {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.DownloadCallback
    public final void onError(Feature feature, int i, GenAiException genAiException) {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.DownloadCallback
    public final void onDownloadStarted(Feature feature, long j) {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.DownloadCallback
    public final void onDownloadProgress(Feature feature, long j) {
    }
}
