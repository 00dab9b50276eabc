/*
 * Outcome hooks for inference: an int error code or a result object.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public interface InferenceCallback {
    void onError(int i);

    void onResult(Object obj);
}
