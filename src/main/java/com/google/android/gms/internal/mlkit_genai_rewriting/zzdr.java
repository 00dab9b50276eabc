/*
 * Abstract service options whose accessors zzdo.zzl reads to build the client.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public abstract class zzdr {
    zzdr() {
    }

    abstract zzap zza();

    abstract zzav zzb();

    abstract zzbe zzc();
    /**
     * Presets the client and a no-op zzdp, so feature is the only value left to set before zzd().
     */
    public static zzdq zzd(zzap aiCoreClient) {
        zzdf builder = new zzdf();
        builder.zza(aiCoreClient);
        builder.zzb(new zzdp());

        return builder;
    }
}
