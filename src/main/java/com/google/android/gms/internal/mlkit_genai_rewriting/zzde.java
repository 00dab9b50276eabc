/*
 * Immutable rewrite result pairing a required list of rewrites with an optional trace result, with
 * value-based equals, hashCode and toString.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzde extends zzdm {
    private final zzew zza;
    private final zzad zzb;

    zzde(zzew results, zzad traceResult) {
        // Only results is required; traceResult may be null, and equals, hashCode and toString
        // each handle that case.
        if (results == null) {
            throw new NullPointerException("Null results");
        }
        this.zza = results;
        this.zzb = traceResult;
    }

    @Override
    public final zzew zzb() {
        return this.zza;
    }

    @Override
    public final zzad zza() {
        return this.zzb;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof zzdm) {
            zzdm other = (zzdm) obj;
            if (this.zza.equals(other.zzb())) {
                zzad traceResult = this.zzb;
                // Two null trace results count as equal, while a null and a non-null one do not.
                if (traceResult == null ? other.zza() == null : traceResult.equals(other.zza())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.zza.hashCode() ^ 1000003;
        zzad traceResult = this.zzb;
        // A null traceResult adds 0 to the hash.
        return (hashCode * 1000003) ^ (traceResult == null ? 0 : traceResult.hashCode());
    }

    @Override
    public final String toString() {
        zzad traceResult = this.zzb;
        // String.valueOf prints "null" for a missing trace result instead of throwing.
        return "MagicRewriteResult{results=" + this.zza.toString() + ", inferenceEventTraceResult=" + String.valueOf(traceResult) + "}";
    }
}
