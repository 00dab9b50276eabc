/*
 * zzabv subclass that also implements zzacz; its constructor passes zzdu.zzc() to the super
 * constructor.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

public final class zzdt extends zzabv implements zzacz {
    zzdt(zzdx defaultInstance) {
        super(zzdu.zzc());
    }
}
