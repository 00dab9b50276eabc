/*
 * Abstract rewrite result: zza() gives the trace result and zzb() the rewrites.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public abstract class zzdm {
    zzdm() {
    }

    public abstract zzad zza();

    public abstract zzew zzb();
}
