/*
 * Passes the callback to the receiver's downloadFeatures and returns whatever that suspending call
 * yields.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback

private suspend fun downloadFeaturesRef(receiver: zznf, callback: DownloadCallback) =
  receiver.downloadFeatures(callback)
