/*
 * Builds zzdl rewrite requests. Each setter stores its value and returns this for chaining. zzf()
 * builds a zzdd only when message and userProperties are non-null and all three bits of zze are
 * set; otherwise it throws naming every missing property.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzdb extends zzdk {
    private String zza;
    private int zzb;
    private int zzc;
    private zzbg zzd;
    /**
     * Bits for required int properties: 1 is tone, 2 is overrideRequestKind, 4 is maxDecodeSteps;
     * 7 means all three were set.
     */
    private byte zze;
    private com.google.mlkit.genai.rewriting.zzg zzf;

    final zzdk zzb(String str) {
        if (str == null) {
            throw new NullPointerException("Null message");
        }
        this.zza = str;
        return this;
    }

    @Override
    public final zzdk zze(zzbg userProperties) {
        if (userProperties == null) {
            throw new NullPointerException("Null userProperties");
        }
        this.zzd = userProperties;
        return this;
    }

    @Override
    public final zzdl zzf() {
        String message;
        zzbg userProperties;
        // Example: if only zzd and zzc were called, zze is 3, so this fails and the message lists
        // maxDecodeSteps.
        if (this.zze == 7 && (message = this.zza) != null && (userProperties = this.zzd) != null) {
            return new zzdd(message, this.zzb, this.zzf, this.zzc, 0, userProperties, null);
        }
        // Each missing name is appended with a leading space, giving text like "Missing required
        // properties: tone maxDecodeSteps".
        StringBuilder sb = new StringBuilder();
        if (this.zza == null) {
            sb.append(" message");
        }
        if ((this.zze & 1) == 0) {
            sb.append(" tone");
        }
        if ((this.zze & 2) == 0) {
            sb.append(" overrideRequestKind");
        }
        if ((this.zze & 4) == 0) {
            sb.append(" maxDecodeSteps");
        }
        if (this.zzd == null) {
            sb.append(" userProperties");
        }
        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
    }

    @Override
    public final zzdk zza(int i) {
        this.zze = (byte) (this.zze | 4);
        return this;
    }

    @Override
    public final zzdk zzc(int i) {
        this.zzc = i;
        this.zze = (byte) (this.zze | 2);
        return this;
    }

    @Override
    public final zzdk zzd(int i) {
        this.zzb = i;
        this.zze = (byte) (this.zze | 1);
        return this;
    }

    @Override
    public final zzdk zzg(com.google.mlkit.genai.rewriting.zzg callback) {
        // There is no null check, so the streaming callback stays optional and may be null in the
        // built request.
        this.zzf = callback;
        return this;
    }
}
