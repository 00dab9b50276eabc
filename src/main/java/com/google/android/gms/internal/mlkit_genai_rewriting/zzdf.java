/*
 * Builds zzdr service options. It collects aiCoreClient, downloadCallback and feature, and zzd()
 * builds a zzdh only when all three are non-null, otherwise throwing IllegalStateException.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzdf extends zzdq {
    private zzap zza;
    private zzbe zzb;
    private zzav zzc;

    @Override
    public final zzdq zzc(zzav feature) {
        // Only feature is null-checked when set; aiCoreClient and downloadCallback are checked
        // when zzd() builds.
        if (feature == null) {
            throw new NullPointerException("Null feature");
        }
        this.zzc = feature;
        return this;
    }

    @Override
    public final zzdr zzd() {
        zzap aiCoreClient;
        zzbe downloadCallback;
        zzav feature;
        if ((aiCoreClient = this.zza) != null && (downloadCallback = this.zzb) != null && (feature = this.zzc) != null) {
            return new zzdh(aiCoreClient, downloadCallback, feature, null);
        }
        // Lists each null property with a leading space; for example, a builder from zzdr.zzd
        // without feature fails with " feature".
        StringBuilder sb = new StringBuilder();
        if (this.zza == null) {
            sb.append(" aiCoreClient");
        }
        if (this.zzb == null) {
            sb.append(" downloadCallback");
        }
        if (this.zzc == null) {
            sb.append(" feature");
        }
        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
    }

    final zzdq zza(zzap aiCoreClient) {
        this.zza = aiCoreClient;
        return this;
    }

    @Override
    public final zzdq zzb(zzbe downloadCallback) {
        this.zzb = downloadCallback;
        return this;
    }
}
