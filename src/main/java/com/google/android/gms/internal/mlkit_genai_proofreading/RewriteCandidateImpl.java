/*
 * Immutable rewrite candidate built by InferenceResultForwarder from each response candidate. The
 * text must be non-null, and the tone and score are copied as given. Equality and hashing cover
 * all three fields.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

final class RewriteCandidateImpl extends RewriteCandidate {
    private final float score;
    private final int tone;
    private final String text;

    RewriteCandidateImpl(String str, int i, float f) {
        if (str == null) {
            throw new NullPointerException("Null text");
        }
        this.text = str;
        this.tone = i;
        this.score = f;
    }

    @Override
    public final float getScore() {
        return this.score;
    }

    @Override
    public final int getTone() {
        return this.tone;
    }

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof RewriteCandidate) {
            RewriteCandidate rewriteCandidate = (RewriteCandidate) obj;
            // Scores compare by floatToIntBits, not ==, so NaN equals NaN while 0.0f and -0.0f
            // differ. hashCode uses the same bits, which keeps the two methods consistent.
            if (this.text.equals(rewriteCandidate.getText()) && this.tone == rewriteCandidate.getTone() && Float.floatToIntBits(this.score) == Float.floatToIntBits(rewriteCandidate.getScore())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int iHashCode = (this.text.hashCode() ^ 1000003) * 1000003;
        float f = this.score;
        // Fold: (text hash ^ 1000003) * 1000003, XOR tone, multiply by 1000003, then XOR the score
        // bits.
        return ((iHashCode ^ this.tone) * 1000003) ^ Float.floatToIntBits(f);
    }

    @Override
    public final String toString() {
        String str = this.text;
        return "Rewrite{text=" + str + ", tone=" + this.tone + ", score=" + this.score + "}";
    }
}
