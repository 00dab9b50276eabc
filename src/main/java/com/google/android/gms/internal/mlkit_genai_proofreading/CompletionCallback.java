/*
 * Turns the outcome of a watched future into the outcome of a CallbackToFutureAdapter completer,
 * then removes its cleanup runnable from the owning FailurePropagator. A GenAiException passes
 * through unchanged. A cancellation is wrapped by GenAiException.create with code 7, and any other
 * throwable with code 0.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.CancellationException;

final class CompletionCallback implements FutureCallback {
    final CallbackToFutureAdapter.Completer completer;
    final Runnable cleanup;
    final FailurePropagator owner;

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.FutureCallback
    public final void onFailure(Throwable th) {
        if (th instanceof GenAiException) {
            this.completer.setException(th);
        } else if (th instanceof CancellationException) {
            this.completer.setException(GenAiException.create(7, "Operation was cancelled.", th));
        } else {
            this.completer.setException(GenAiException.create(0, "AiCore request could not be completed.", th));
        }
        // Unregister succeeds in both states set up by propagateFailure. The runnable is either
        // still queued, or completeAll has already run it and set done. So this call never reaches
        // the UnregisterException branch.
        FailurePropagator.unregister(this.owner, this.cleanup);
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.FutureCallback
    public final void onSuccess(Object obj) {
        this.completer.set(obj);
        FailurePropagator.unregister(this.owner, this.cleanup);
    }

    CompletionCallback(FailurePropagator failurePropagator, CallbackToFutureAdapter.Completer completer, Runnable runnable) {
        this.completer = completer;
        this.cleanup = runnable;
        this.owner = failurePropagator;
    }
}
