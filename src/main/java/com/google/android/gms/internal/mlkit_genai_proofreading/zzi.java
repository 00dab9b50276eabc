/*
 * Proxy that sends calls across an IBinder under the interface name
 * "com.google.android.apps.aicore.aidl.IAiCoreServiceProvider"; zzd writes a callback binder and
 * sends it as transaction 2.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzi extends zza implements zzk {
    zzi(IBinder iBinder) {
        super(iBinder, "com.google.android.apps.aicore.aidl.IAiCoreServiceProvider");
    }

    @Override // com.google.android.gms.internal.mlkit_genai_proofreading.zzk
    public final void zzd(zzm callback) throws RemoteException {
        Parcel data = zza();
        int i = zzc.zza;
        // The callback is cast to IBinder, so it must be a binder object or the cast throws
        // ClassCastException.
        data.writeStrongBinder((IBinder) callback);
        zzc(2, data);
    }
}
