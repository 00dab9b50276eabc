/*
 * Abstract rewrite: zza() gives the score, zzb() the tone and zzc() the text.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public abstract class zzds {
    zzds() {
    }

    public abstract float zza();

    public abstract int zzb();

    public abstract String zzc();
}
