/*
 * Immutable rewrite request built by zzdb. It holds message, tone, an optional streaming callback,
 * overrideRequestKind and userProperties, and gives equals, hashCode and toString over them;
 * maxDecodeSteps always reads as 0.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzdd extends zzdl {
    private final String zza;
    private final int zzb;
    private final com.google.mlkit.genai.rewriting.zzg zze;
    private final int zzc;
    private final zzbg zzd;

    zzdd(String str, int i, com.google.mlkit.genai.rewriting.zzg callback, int i2, int i3, zzbg userProperties, zzdc marker) {
        this.zza = str;
        this.zzb = i;
        this.zze = callback;
        this.zzc = i2;
        this.zzd = userProperties;
    }

    @Override
    final int zza() {
        return 0;
    }

    /**
     * Field and accessor letters are crossed: zzb() returns overrideRequestKind (field zzc) and
     * zzc() returns tone (field zzb).
     */
    @Override
    final int zzb() {
        return this.zzc;
    }

    @Override
    final int zzc() {
        return this.zzb;
    }

    @Override
    final zzbg zzd() {
        return this.zzd;
    }

    @Override
    final String zze() {
        return this.zza;
    }

    @Override
    final com.google.mlkit.genai.rewriting.zzg zzf() {
        return this.zze;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof zzdl) {
            zzdl other = (zzdl) obj;
            if (this.zza.equals(other.zze()) && this.zzb == other.zzc()) {
                com.google.mlkit.genai.rewriting.zzg callback = this.zze;
                // A null callback only equals another null callback.
                if ((callback == null ? other.zzf() == null : callback.equals(other.zzf())) && this.zzc == other.zzb()) {
                    other.zza();
                    if (this.zzd.equals(other.zzd())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.zza.hashCode() ^ 1000003;
        com.google.mlkit.genai.rewriting.zzg callback = this.zze;
        // Folds message, tone, callback (0 when null) and overrideRequestKind with the multiplier
        // 1000003; userProperties.hashCode() is not called.
        return (((((((hashCode * 1000003) ^ this.zzb) * 1000003) ^ (callback == null ? 0 : callback.hashCode())) * 1000003) ^ this.zzc) * (-721379959)) ^ 1001110;
    }

    @Override
    public final String toString() {
        String valueOf = String.valueOf(this.zze);
        // maxDecodeSteps and userProperties print as fixed text, not as the stored values.
        return "MagicRewriteRequest{message=" + this.zza + ", tone=" + this.zzb + ", streamingCallback=" + valueOf + ", overrideRequestKind=" + this.zzc + ", maxDecodeSteps=0, userProperties=UserProperties{isMinorUser=false}}";
    }
}
