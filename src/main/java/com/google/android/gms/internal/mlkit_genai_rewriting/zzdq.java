/*
 * Abstract builder API for zzdr options; the setters return the builder and zzd() builds.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public abstract class zzdq {
    zzdq() {
    }

    public abstract zzdr zzd();

    public abstract zzdq zzb(zzbe downloadCallback);

    public abstract zzdq zzc(zzav feature);
}
