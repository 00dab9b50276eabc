package com.google.android.gms.internal.mlkit_genai_rewriting;

// Marker type for the last zzdh constructor parameter.
public final class zzdg {
}
