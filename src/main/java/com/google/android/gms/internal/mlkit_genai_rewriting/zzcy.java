package com.google.android.gms.internal.mlkit_genai_rewriting;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds runnables until zzd() is called once; after that, new runnables run at once instead of
 * queueing.
 */
public final class zzcy {
  private final Object zza = new Object();
  private boolean zzc;
  private final List zzb = new ArrayList<>();

  /**
   * Removal is the normal path; when zzd() has already run, a missing runnable is expected and not
   * an error.
   */
  static void zzc(zzcy queue, Runnable runnable) {

    synchronized (queue.zza) {
      if (!queue.zzb.remove(runnable) && !queue.zzc) {
        throw new zzek();
      }
    }
  }

  final ListenableFuture zza(ListenableFuture future, zzej failureSource) {

    return CallbackToFutureAdapter.getFuture(
        new CallbackToFutureAdapter.Resolver() {
          @Override
          public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {

            completer.addCancellationListener(
                new zzcu(future),
                zzgx.zzb()); // Propagate cancellation of the returned future to the provided future

            // Runs at once if zzd() has already run; otherwise it waits in the pending list
            // until zzd() runs it or the future completes and removes it.
            Runnable runnable = new zzcv(completer, failureSource);

            // Checking the flag and adding under one lock ensures no runnable is queued after
            // zzd() has copied and cleared the list.
            synchronized (zza) {
              if (zzc) {
                runnable.run();
              } else {
                zzb.add(runnable);
              }
            }

            // Completion is hooked only after the runnable is registered, so zzcx always finds it
            // pending or the flag already set.
            zzgh.zzh(
                future,
                new zzcx(zzcy.this, completer, runnable),
                zzgx.zzb()); // try to propagate
            return "FailureSignal.propagate";
          }
        });
  }

  final void zzd() {
    List list;

    // The list is copied and cleared under the lock, but run outside it so runnables cannot
    // deadlock on zza.
    synchronized (this.zza) {
      this.zzc = true;
      List<Runnable> pending = this.zzb;

      list = zzew.zzj(pending);
      pending.clear();
    }

    int size = list.size();
    for (int i = 0; i < size; i++) {
      ((Runnable) list.get(i)).run();
    }
  }
}
