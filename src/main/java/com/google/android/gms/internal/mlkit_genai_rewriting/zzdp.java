/*
 * Download callback whose four methods all do nothing; zzdr.zzd installs it as the builder
 * default.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzdp implements zzbe {
    @Override
    public final void zza(zzav feature) {
    }

    @Override
    public final void zzb(zzav feature, int i, zzau error) {
    }

    @Override
    public final void zzc(zzav feature, long j) {
    }

    @Override
    public final void zzd(zzav feature, long j) {
    }
}
