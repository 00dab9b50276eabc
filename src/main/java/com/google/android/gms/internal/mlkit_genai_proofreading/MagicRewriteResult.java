/*
 * Immutable pair made of the candidate list and an optional inference trace result, built by
 * InferenceResultForwarder. The list must be non-null. The trace may be null and is handled
 * null-safely in equals, hashCode and toString.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

final class MagicRewriteResult extends RewriteResult {
    private final ImmutableList results;
    private final InferenceEventTraceResult inferenceEventTraceResult;

    MagicRewriteResult(ImmutableList immutableList, InferenceEventTraceResult inferenceEventTraceResult) {
        // Checked here so that equals, hashCode and toString can call the list without null
        // guards.
        if (immutableList == null) {
            throw new NullPointerException("Null results");
        }
        this.results = immutableList;
        this.inferenceEventTraceResult = inferenceEventTraceResult;
    }

    @Override
    public final InferenceEventTraceResult getInferenceEventTraceResult() {
        return this.inferenceEventTraceResult;
    }

    @Override
    public final ImmutableList getResults() {
        return this.results;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares against any RewriteResult through its getters, so another implementation with
        // an equal list and an equal trace counts as equal.
        if (obj instanceof RewriteResult) {
            RewriteResult rewriteResult = (RewriteResult) obj;
            if (this.results.equals(rewriteResult.getResults())) {
                InferenceEventTraceResult inferenceEventTraceResult = this.inferenceEventTraceResult;
                if (inferenceEventTraceResult == null ? rewriteResult.getInferenceEventTraceResult() == null : inferenceEventTraceResult.equals(rewriteResult.getInferenceEventTraceResult())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Same fold as the other value types: (results hash ^ 1000003) * 1000003, then XOR with
        // the trace hash, or with 0 when there is no trace.
        int iHashCode = (this.results.hashCode() ^ 1000003) * 1000003;
        InferenceEventTraceResult inferenceEventTraceResult = this.inferenceEventTraceResult;
        return iHashCode ^ (inferenceEventTraceResult == null ? 0 : inferenceEventTraceResult.hashCode());
    }

    @Override
    public final String toString() {
        InferenceEventTraceResult inferenceEventTraceResult = this.inferenceEventTraceResult;
        return "MagicRewriteResult{results=" + this.results.toString() + ", inferenceEventTraceResult=" + String.valueOf(inferenceEventTraceResult) + "}";
    }
}
