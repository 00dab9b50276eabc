/*
 * A zzo whose zzd() does nothing; zzdo returns it when prepare is skipped.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public final class zzcz extends zzo {
    @Override
    public final void zzd() {
    }
}
