/*
 * Attaches a shared failure trigger to many futures. propagateFailure wraps a source future in a
 * new adapter future and registers a CompleterRunnable built from that future's completer and a
 * FailureSignal. That runnable runs at once if completeAll has already happened, and is queued
 * otherwise. completeAll flips done and runs every queued runnable once. When a source future
 * settles first, CompletionCallback completes the wrapper and unregisters the runnable, so it is
 * not run later. All access to done and pending goes through lock.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class FailurePropagator {
    private final Object lock = new Object();
    /**
     * Never reset once set, so every registration after completeAll runs its runnable immediately
     * instead of queuing it.
     */
    private boolean done;
    private final List pending = new ArrayList<>();

    static void unregister(FailurePropagator failurePropagator, Runnable runnable) {
        synchronized (failurePropagator.lock) {
            if (failurePropagator.pending.remove(runnable)) {
                return;
            }
            if (failurePropagator.done) {
                return;
            }
            // Only reached when the runnable was never queued and completeAll has not yet run.
            throw new UnregisterException();
        }
    }

    final ListenableFuture propagateFailure(ListenableFuture listenableFuture, FailureSignal failureSignal) {
        FailurePropagator failurePropagator = this;
        return CallbackToFutureAdapter.getFuture(completer -> {
            // Registered before anything else, so cancelling the returned future reaches a
            // FutureCancellationListener built around the source future.
            completer.addCancellationListener(new FutureCancellationListener(listenableFuture), ExecutorProvider.directExecutor());
            Runnable completerRunnable = new CompleterRunnable(completer, failureSignal);
            synchronized (failurePropagator.lock) {
                if (failurePropagator.done) {
                    completerRunnable.run();
                } else {
                    failurePropagator.pending.add(completerRunnable);
                }
            }
            FutureUtils.addCallback(listenableFuture, new CompletionCallback(failurePropagator, completer, completerRunnable), ExecutorProvider.directExecutor());
            // CallbackToFutureAdapter uses this returned object as the debug description of the
            // future.
            return "FailureSignal.propagate";
        });
    }

    final void completeAll() {
        List listCopyOf;
        synchronized (this.lock) {
            this.done = true;
            List list = this.pending;
            // The copy and the clear happen under the lock, but the runnables run after it is
            // released, so no runnable runs while the lock is held. A second call finds an empty
            // list.
            listCopyOf = ImmutableList.copyOf((List) list);
            list.clear();
        }
        int size = listCopyOf.size();
        for (int i = 0; i < size; i++) {
            ((Runnable) listCopyOf.get(i)).run();
        }
    }
}
