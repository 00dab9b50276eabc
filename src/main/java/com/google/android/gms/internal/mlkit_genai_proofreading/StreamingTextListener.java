/*
 * Forwards each streamed text chunk to the request's text listener and records the time to the
 * first chunk. The latency is elapsedRealtime minus the callback's startRealtime, stored once
 * through compareAndSet on a zero initial value.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import android.os.SystemClock;

import com.google.mlkit.genai.proofreading.StreamingCallback;

final class StreamingTextListener extends BaseStreamingListener {
    final StreamingCallback tracker;

    StreamingTextListener(RewriteRequest rewriteRequest, StreamingCallback streamingCallback) {
        super();
        this.tracker = streamingCallback;
    }

    @Override
    public final void onStreamingText(String str) {
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        StreamingCallback streamingCallback = this.tracker;
        long j = jElapsedRealtime - streamingCallback.startRealtime;
        // Later chunks leave the value unchanged. If the first latency measures exactly 0 ms, the
        // value stays 0, so a later chunk can still set it.
        streamingCallback.firstTokenLatency.compareAndSet(0L, j);
        streamingCallback.textListener.onNewText(str);
    }
}
