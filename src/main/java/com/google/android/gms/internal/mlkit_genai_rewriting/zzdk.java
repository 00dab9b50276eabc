/*
 * Abstract builder API for zzdl requests; each setter returns the builder for chaining and zzf()
 * builds the request.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public abstract class zzdk {
    zzdk() {
    }

    public abstract zzdl zzf();

    public abstract zzdk zza(int i);

    public abstract zzdk zzc(int i);

    public abstract zzdk zzg(com.google.mlkit.genai.rewriting.zzg callback);

    public abstract zzdk zzd(int i);

    public abstract zzdk zze(zzbg userProperties);
}
