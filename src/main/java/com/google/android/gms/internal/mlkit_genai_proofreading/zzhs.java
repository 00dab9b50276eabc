/*
 * Maps a ProofreadingSuggestion to the length of its text; zzht.zzd streams suggestions through it
 * to find the longest.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.mlkit.genai.proofreading.ProofreadingSuggestion;

import java.util.function.ToIntFunction;

public final class zzhs implements ToIntFunction {
    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        // Input must be a ProofreadingSuggestion, otherwise the cast throws ClassCastException.
        return ((ProofreadingSuggestion) obj).getText().length();
    }
}
