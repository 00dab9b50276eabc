/*
 * Final class whose only members override equals and hashCode inherited from Object.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public final class zzid {
    @Override
    public final boolean equals(Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
