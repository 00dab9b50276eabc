/*
 * Abstract view of a rewrite outcome: candidate list plus optional inference trace.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public abstract class RewriteResult {
    public abstract InferenceEventTraceResult getInferenceEventTraceResult();

    public abstract ImmutableList getResults();

    RewriteResult() {
    }
}
