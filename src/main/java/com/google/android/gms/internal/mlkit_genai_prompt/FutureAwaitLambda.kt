package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.guava.await

/** Suspends until the wrapped future completes and returns its result. */
public class zzll(private val future: ListenableFuture<*>) {
   /**
    * A failed future rethrows its cause, and cancelling the caller cancels the wrapped future.
    */
   public suspend operator fun invoke(): Any? {
      return this.future.await()
   }
}
