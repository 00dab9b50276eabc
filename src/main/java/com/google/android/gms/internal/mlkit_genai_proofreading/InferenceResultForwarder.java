/*
 * Adapts a base inference listener to an InferenceCallback. Error codes pass straight through. A
 * successful InferenceResponse is converted into a MagicRewriteResult that holds one
 * RewriteCandidateImpl per response candidate, in the same order, together with the response's
 * trace result.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import java.util.List;

final class InferenceResultForwarder extends BaseInferenceListener {
    final InferenceCallback callback;

    InferenceResultForwarder(MagicRewriteClient magicRewriteClient, InferenceCallback inferenceCallback) {
        super();
        this.callback = inferenceCallback;
    }

    @Override
    public final void onError(int i) {
        this.callback.onError(i);
    }

    @Override
    public final void onSuccess(InferenceResponse inferenceResponse) {
        RewriteCandidate rewriteCandidateImpl;
        int listMarker = ImmutableList.zzd;
        ImmutableListBuilder immutableListBuilder = new ImmutableListBuilder();
        // An empty candidate list produces a result with an empty list, not an error.
        List candidates = inferenceResponse.getCandidates();
        int size = candidates.size();
        for (int i = 0; i < size; i++) {
            Candidate candidate = (Candidate) candidates.get(i);
            String text = candidate.getText();
            int tone = candidate.getTone();
            int score = MagicRewriteClient.DEFAULT_VALUE;
            // RewriteCandidateImpl rejects null text, so a candidate without text throws here
            // instead of reaching the callback.
            rewriteCandidateImpl = new RewriteCandidateImpl(text, tone, candidate.getScore());
            immutableListBuilder.add(rewriteCandidateImpl);
        }
        ImmutableList immutableListBuild = immutableListBuilder.build();
        InferenceEventTraceResult traceResult = inferenceResponse.getTraceResult();
        this.callback.onResult(new MagicRewriteResult(ImmutableList.copyOf(immutableListBuild), traceResult));
    }
}
