/*
 * Abstract view of one rewrite suggestion: its text, tone code and score.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public abstract class RewriteCandidate {
    public abstract float getScore();

    public abstract int getTone();

    public abstract String getText();

    RewriteCandidate() {
    }
}
