/*
 * Empty type used as an extra constructor parameter, passed as null.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public final class ConstructorMarker {
}
