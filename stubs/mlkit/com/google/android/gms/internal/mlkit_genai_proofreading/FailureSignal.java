package com.google.android.gms.internal.mlkit_genai_proofreading;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/*
 * STAND-IN for the future and list helpers of ML Kit GenAI's proofreading internals
 * (com.google.mlkit:genai-proofreading), which the Maven registry does not serve: where its files
 * name Guava's types as this package's own, these hand on to the Guava on the classpath. Only the
 * members FailurePropagator, CompletionCallback and InferenceResultForwarder call are here.
 */

/** The failure that FailurePropagator.completeAll hands to every future still pending. */
final class FailureSignal extends Exception {
}

/** Thrown when a runnable is unregistered that was never registered. */
final class UnregisterException extends IllegalStateException {
    UnregisterException() {
        super("Runnable was not registered");
    }
}

/** Completes a wrapped future with the failure signal. */
final class CompleterRunnable implements Runnable {
    private final CallbackToFutureAdapter.Completer<?> completer;
    private final FailureSignal failureSignal;

    CompleterRunnable(CallbackToFutureAdapter.Completer<?> completer, FailureSignal failureSignal) {
        this.completer = completer;
        this.failureSignal = failureSignal;
    }

    @Override
    public void run() {
        completer.setException(failureSignal);
    }
}

/** Cancels the source future when the future wrapping it is cancelled. */
final class FutureCancellationListener implements Runnable {
    private final ListenableFuture<?> source;

    FutureCancellationListener(ListenableFuture<?> source) {
        this.source = source;
    }

    @Override
    public void run() {
        source.cancel(false);
    }
}

/** Guava's FutureCallback under this package's name. */
interface FutureCallback<V> extends com.google.common.util.concurrent.FutureCallback<V> {
}

/** Guava's Futures.addCallback. */
final class FutureUtils {
    private FutureUtils() {
    }

    static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(future, callback, executor);
    }
}

/** Guava's MoreExecutors.directExecutor. */
final class ExecutorProvider {
    private ExecutorProvider() {
    }

    static Executor directExecutor() {
        return MoreExecutors.directExecutor();
    }
}

/** An immutable list: Guava's ImmutableList under this package's name. */
final class ImmutableList<E> extends AbstractList<E> {
    /** Read by InferenceResultForwarder before it builds a list; its callers make no use of it. */
    static int zzd;

    private final com.google.common.collect.ImmutableList<E> items;

    private ImmutableList(com.google.common.collect.ImmutableList<E> items) {
        this.items = items;
    }

    static <E> ImmutableList<E> copyOf(Collection<? extends E> items) {
        return new ImmutableList<>(com.google.common.collect.ImmutableList.copyOf(items));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

/** Collects the elements of an {@link ImmutableList}. */
final class ImmutableListBuilder<E> {
    private final List<E> items = new ArrayList<>();

    ImmutableListBuilder<E> add(E item) {
        items.add(item);
        return this;
    }

    ImmutableList<E> build() {
        return ImmutableList.copyOf(items);
    }
}
