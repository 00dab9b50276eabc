/*
 * Rewriting client on top of zzby, created from zzdr options by zzl. zza prepares the inference
 * engine, and zzb sends one rewrite request with an optional streaming adapter, routing the reply
 * through zzdn to the listener. zzh gets the service object by calling zzi on the given interface.
 */
package com.google.android.gms.internal.mlkit_genai_rewriting;

import android.os.RemoteException;
import android.util.Log;

public final class zzdo extends zzby {

  public static final int zzd;
  private static final String zze;

  static {
    zzd = 0;
    zze = zzdo.class.getSimpleName();
  }

  private zzdo(
      zzap aiCoreClient, zzav feature, zzbe downloadCallback
  ) {
    super(aiCoreClient, feature, downloadCallback);
  }

  @Override
  protected final zzp zza(Object arg0, zzab closeable) throws RemoteException {
    zzw rewriteService = (zzw) arg0;

    // Prepare is only allowed on v1+ rewriter
    if (rewriteService.zzd() < 0) {
      Log.w(zze, "Ignoring prepareInferenceEngine because service is older than V1");
      // The closeable gets code 8, and a no-op zzcz is returned so the caller still receives a
      // zzp.
      closeable.zzb(8);
      return new zzcz();
    }

    return rewriteService.zze(closeable);
  }

  @Override
  protected final zzp zzb(
      Object arg0, Object rewriteRequest, zzda listener
  ) throws RemoteException {
    zzw rewriteService = (zzw) arg0;
    zzdl request = (zzdl) rewriteRequest;

    com.google.mlkit.genai.rewriting.zzg streamingCallback = request.zzf();
    // With no streaming callback, null goes to the service in place of an adapter.
    zzdj streamingCallbackAdapter =
        streamingCallback == null
            ? null
            : new zzdj(request, streamingCallback);

    // zzaf.zza receives the message, a fixed 1, the tone, the adapter, overrideRequestKind, 0 and
    // zzal.zza(), in that order.
    return rewriteService.zzf(
        zzaf.zza(
            request.zze(),
            1,
            request.zzc(),
            streamingCallbackAdapter,
            request.zzb(),
            0,
            zzal.zza()
        ),
        new zzdn(this, listener)
    );
  }

  @Override
  protected final Object zzh(zzh iInterface) throws RemoteException {
    return iInterface.zzi(zza.zze());
  }

  /**
   * Passes aiCoreClient, feature and downloadCallback in the order the super constructor takes
   * them.
   */
  public static zzdo zzl(zzdr options) {
    return new zzdo(
        options.zza(),
        options.zzb(),
        options.zzc()
    );
  }

}
