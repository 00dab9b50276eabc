/*
 * Interface with one no-argument method, zza, that returns an Object.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public interface zzhr {
    Object zza();
}
