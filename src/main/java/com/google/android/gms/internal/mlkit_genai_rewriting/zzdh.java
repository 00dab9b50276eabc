/*
 * Immutable service options holding aiCoreClient, downloadCallback and feature; zzdo.zzl reads
 * them to build the client.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzdh extends zzdr {
    private final zzap zza;
    private final zzbe zzb;
    private final zzav zzc;

    zzdh(zzap aiCoreClient, zzbe downloadCallback, zzav feature, zzdg marker) {
        this.zza = aiCoreClient;
        this.zzb = downloadCallback;
        this.zzc = feature;
    }

    @Override
    final zzap zza() {
        return this.zza;
    }

    /**
     * Letters are crossed: zzb() returns feature (field zzc) and zzc() returns downloadCallback
     * (field zzb).
     */
    @Override
    final zzav zzb() {
        return this.zzc;
    }

    @Override
    final zzbe zzc() {
        return this.zzb;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof zzdr) {
            zzdr other = (zzdr) obj;
            // Fields are dereferenced without null checks; zzdf ensures all three are non-null
            // before it constructs this.
            if (this.zza.equals(other.zza()) && this.zzb.equals(other.zzc()) && this.zzc.equals(other.zzb())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the three field hashes with the multiplier 1000003, in the order aiCoreClient,
        // downloadCallback, feature.
        return ((((this.zza.hashCode() ^ 1000003) * 1000003) ^ this.zzb.hashCode()) * 1000003) ^ this.zzc.hashCode();
    }

    @Override
    public final String toString() {
        zzav feature = this.zzc;
        zzbe downloadCallback = this.zzb;
        return "MagicRewriteServiceOptions{aiCoreClient=" + this.zza.toString() + ", downloadCallback=" + downloadCallback.toString() + ", feature=" + feature.toString() + "}";
    }
}
