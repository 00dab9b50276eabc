/*
 * Adapts service callbacks for a zzda listener: an int from zzb is passed on unchanged, and a
 * response from zzc becomes a zzde holding one zzdi per entry plus the response's trace result.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

import java.util.List;

final class zzdn extends zzu {
    final zzda zza;
    zzdn(zzdo client, zzda listener) {
        this.zza = listener;
    }

    @Override
    public final void zzb(int i) {
        this.zza.zza(i);
    }

    @Override
    public final void zzc(zzah response) {
        int listMarker = zzew.zzd;
        zzet builder = new zzet();
        List results = response.zzb();
        int size = results.size();
        // Entries keep the response order; an empty response gives a result with no rewrites.
        for (int i = 0; i < size; i++) {
            zzaj result = (zzaj) results.get(i);
            String text = result.zzc();
            int tone = result.zzb();
            int clientMarker = zzdo.zzd;
            float score = result.zza();
            builder.zzb(new zzdi(text, tone, score));
        }
        zzde rewriteResult = new zzde(zzew.zzj(builder.zzc()), response.zza());
        this.zza.zzb(rewriteResult);
    }
}
