package com.google.android.gms.internal.mlkit_genai_proofreading;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * STAND-IN for the binder helpers under the on-device AI service's AIDL interfaces in ML Kit
 * GenAI's proofreading internals (com.google.mlkit:genai-proofreading), which the Maven registry
 * does not serve. Only the members the service provider's proxy and stub (zzi, zzj) call are here.
 */

/** Client side of a binder interface: writes calls into parcels and sends them to the remote binder. */
class zza implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected zza(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A parcel for a call, headed by the interface's descriptor. */
    protected final Parcel zza() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends call {@code code} with {@code data} and waits for the reply, which may carry the remote exception. */
    protected final void zzc(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}

/** Service side of a binder interface: the binder that answers its calls in this process. */
class zzb extends Binder implements IInterface {
    protected zzb(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

/** Parcel helpers of the binder proxies. */
final class zzc {
    /** Read by a proxy before it writes its arguments; its callers make no use of it. */
    static int zza;

    private zzc() {
    }
}

/** The service provider's interface: hands its service to a callback. */
interface zzk extends IInterface {
    void zzd(zzm callback) throws RemoteException;
}

/** The callback that receives the service provider's service. */
interface zzm extends IInterface {
}
