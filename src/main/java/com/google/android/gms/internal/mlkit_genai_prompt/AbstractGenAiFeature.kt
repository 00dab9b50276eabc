/*
 * Each method calls one future-returning method of zzajg and suspends on it with the Guava await
 * extension, which returns the future's result, rethrows its failure, and cancels the future if
 * the coroutine is cancelled.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.StreamingCallback

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.guava.await

/** Suspending wrappers around the future-based operations of [zzajg]. */
public abstract class zzajk(service: ExecutorService, concurrency: Int, queueSize: Int, eventLogger: zzajd) : zzajg(service, concurrency, -1, eventLogger) {
   public open suspend fun zzb(): Any {
      return this.zzo().await()
   }

   public suspend fun zzE(input: Any?): Any {
      return this.zzs(input).await()
   }

   public suspend fun zzA(callback: DownloadCallback) {
      this.zzp(callback).await()
   }

   public suspend fun zzG() {
      this.zzt().await()
   }

   /**
    * The nullable return type lets a null result from zzu reach the caller unchanged.
    */
   public suspend fun zzI(input: Any?, callback: StreamingCallback): Any? {
      return this.zzu(input, callback).await()
   }

   public suspend fun zzC(): Any {
      return this.zzr().await()
   }
}
