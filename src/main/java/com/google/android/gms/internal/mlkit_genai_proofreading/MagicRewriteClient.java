/*
 * Connects the rewrite feature to an AiCore service through BaseInferenceClient hooks. The service
 * is looked up by the name the AiCore client reports, and preparation is delegated to that
 * service. Each inference turns a RewriteRequest into an InferenceRequest and sends the results
 * back through InferenceResultForwarder. The private constructor means instances come only from
 * create.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import android.os.RemoteException;
import android.util.Log;

import com.google.mlkit.genai.proofreading.StreamingCallback;

public final class MagicRewriteClient extends BaseInferenceClient {
    private static final String TAG = MagicRewriteClient.class.getSimpleName();
    public static final int DEFAULT_VALUE = 0;

    private MagicRewriteClient(AiCoreClient aiCoreClient, Feature feature, DownloadCallback downloadCallback) {
        super(aiCoreClient, feature, downloadCallback);
    }

    @Override
    protected final InferenceHandle prepareInferenceEngine(Object obj, PrepareCallback prepareCallback) throws RemoteException {
        AiCoreService aiCoreService = (AiCoreService) obj;
        InferenceHandle inferenceHandlePrepare = null;
        // A service whose version is below 0 cannot prepare. The callback receives error 8, and a
        // NoOpResponse is returned so the caller still holds a handle whose reset does nothing.
        if (aiCoreService.getVersion() < 0) {
            Log.w(TAG, "Ignoring prepareInferenceEngine because service is older than V1");
            prepareCallback.onError(8);
            inferenceHandlePrepare = new NoOpResponse();
        } else {
            inferenceHandlePrepare = aiCoreService.prepare(prepareCallback);
        }
        return inferenceHandlePrepare;
    }

    @Override
    protected final InferenceHandle startInference(Object obj, Object obj2, InferenceCallback inferenceCallback) throws RemoteException {
        AiCoreService aiCoreService = (AiCoreService) obj;
        RewriteRequest rewriteRequest = (RewriteRequest) obj2;
        StreamingCallback streamingCallback = rewriteRequest.getStreamingCallback();
        // A StreamingTextListener is attached only when the request carries a streaming callback;
        // otherwise null is passed and only the final result arrives. Message, tone and override
        // kind come from the request, and the remaining arguments are the same for every call.
        return aiCoreService.runInference(InferenceRequest.create(rewriteRequest.getMessage(), 1, rewriteRequest.getTone(), streamingCallback != null ? new StreamingTextListener(rewriteRequest, streamingCallback) : null, rewriteRequest.getOverrideRequestKind(), 0, RequestOptions.defaults()), new InferenceResultForwarder(this, inferenceCallback));
    }

    @Override
    protected final Object getService(ServiceLookup serviceLookup) throws RemoteException {
        return serviceLookup.lookupService(this.aiCoreClient.getServiceName());
    }

    public static MagicRewriteClient create(ServiceOptions serviceOptions) {
        // When the options come from ServiceOptionsBuilderImpl.build, none of these three values
        // is null.
        return new MagicRewriteClient(serviceOptions.getAiCoreClient(), serviceOptions.getFeature(), serviceOptions.getDownloadCallback());
    }
}
