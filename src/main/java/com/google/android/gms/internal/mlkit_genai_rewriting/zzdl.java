/*
 * Abstract rewrite request whose package-private accessors zzdo reads when sending; zzg starts a
 * builder from a message.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public abstract class zzdl {
    zzdl() {
    }

    abstract int zza();

    abstract int zzb();

    abstract int zzc();

    abstract zzbg zzd();
    /**
     * Presets tone, overrideRequestKind and maxDecodeSteps to 0 and sets default userProperties,
     * so zzf() succeeds with no further setters.
     */
    public static zzdk zzg(String message) {
        zzdb builder = new zzdb();
        builder.zzb(message);
        builder.zzd(0);
        builder.zzc(0);
        builder.zza(0);
        builder.zze(zzbg.zza);

        return builder;
    }

    abstract String zze();

    abstract com.google.mlkit.genai.rewriting.zzg zzf();
}
