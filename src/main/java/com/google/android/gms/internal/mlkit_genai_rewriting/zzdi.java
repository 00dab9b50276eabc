/*
 * Immutable single rewrite holding text, tone and score; zzdn builds one for each entry of a
 * service response.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

final class zzdi extends zzds {
    private final String zza;
    private final int zzb;
    private final float zzc;

    zzdi(String str, int i, float f) {
        // Text is required; tone and score are primitives and need no check.
        if (str == null) {
            throw new NullPointerException("Null text");
        }
        this.zza = str;
        this.zzb = i;
        this.zzc = f;
    }

    @Override
    public final float zza() {
        return this.zzc;
    }

    @Override
    public final int zzb() {
        return this.zzb;
    }

    @Override
    public final String zzc() {
        return this.zza;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof zzds) {
            zzds other = (zzds) obj;
            // Scores compare by bit pattern via Float.floatToIntBits, so NaN equals NaN and 0.0f
            // differs from -0.0f, which keeps equals in line with hashCode.
            if (this.zza.equals(other.zzc()) && this.zzb == other.zzb() && Float.floatToIntBits(this.zzc) == Float.floatToIntBits(other.zza())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((((this.zza.hashCode() ^ 1000003) * 1000003) ^ this.zzb) * 1000003) ^ Float.floatToIntBits(this.zzc);
    }

    @Override
    public final String toString() {
        return "Rewrite{text=" + this.zza + ", tone=" + this.zzb + ", score=" + this.zzc + "}";
    }
}
