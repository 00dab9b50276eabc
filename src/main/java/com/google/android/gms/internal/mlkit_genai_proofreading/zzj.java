/*
 * Turns an IBinder into a zzk. A null binder gives null, an implementation found in the same
 * process is returned as is, and any other binder is wrapped in a zzi proxy.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import android.os.IBinder;
import android.os.IInterface;

public abstract class zzj extends zzb implements zzk {
    public static zzk zzb(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // The lookup uses the same interface name that zzi passes to its superclass.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.apps.aicore.aidl.IAiCoreServiceProvider");
        if (queryLocalInterface instanceof zzk) {
            return (zzk) queryLocalInterface;
        }
        return new zzi(iBinder);
    }

    protected zzj() {
        super(null);
    }
}
