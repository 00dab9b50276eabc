/*
 * Inference handle whose reset does nothing, returned when MagicRewriteClient skips preparation.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public final class NoOpResponse extends BaseInferenceHandle {
    @Override
    public final void reset() {
    }
}
