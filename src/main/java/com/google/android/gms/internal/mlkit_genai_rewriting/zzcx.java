/*
 * Completes a CallbackToFutureAdapter completer with the outcome of a watched future, then calls
 * zzcy.zzc to remove the paired runnable from the queue's pending list; that call throws zzek when
 * the runnable is gone and the queue's zzd() has not yet run.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.CancellationException;

final class zzcx implements zzgf {
  final CallbackToFutureAdapter.Completer zza;
  final Runnable zzb;
  final zzcy zzc;

  @Override
  public final void zza(Throwable t) {

    // A zzau passes through unchanged, cancellation becomes a zzau with code 7, and anything else
    // a zzau with code 0, each built with t.
    if (t instanceof zzau) {
      zza.setException(t);
    } else if (t instanceof CancellationException) {
      zza.setException(zzau.zzb(7, "Operation was cancelled.", t));
    } else {
      zza.setException(zzau.zzb(0, "AiCore request could not be completed.", t));
    }
    zzcy.zzc(zzc, zzb);
  }

  @Override
  public final void zzb(Object result) {

    zza.set(result);
    zzcy.zzc(zzc, zzb);
  }

  zzcx(zzcy queue, CallbackToFutureAdapter.Completer completer, Runnable runnable) {

    this.zza = completer;
    this.zzb = runnable;
    this.zzc = queue;
  }
}
