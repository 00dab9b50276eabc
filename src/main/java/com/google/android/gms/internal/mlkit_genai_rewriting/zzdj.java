/*
 * Passes each streamed text chunk to the callback's listener, first recording the time since
 * callback.zzb into callback.zza.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

import android.os.SystemClock;

final class zzdj extends zzy {
    final com.google.mlkit.genai.rewriting.zzg zza;

    zzdj(zzdl request, com.google.mlkit.genai.rewriting.zzg callback) {
        this.zza = callback;
    }

    @Override
    public final void zzd(String str) {
        com.google.mlkit.genai.rewriting.zzg callback = this.zza;
        long elapsedRealtime = SystemClock.elapsedRealtime() - callback.zzb;
        // compareAndSet from 0 keeps only the first chunk's elapsed time; later chunks leave it
        // unchanged.
        callback.zza.compareAndSet(0L, elapsedRealtime);
        callback.zzc.onNewText(str);
    }
}
