/*
 * Listener that receives an int code through zza or a result object through zzb.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public interface zzda {
    void zza(int i);

    void zzb(Object obj);
}
