package com.google.android.gms.internal.mlkit_genai_proofreading;

import android.os.RemoteException;

import java.util.List;

/*
 * STAND-IN for the on-device AI service's client types that ML Kit GenAI's proofreading and
 * rewriting internals (com.google.mlkit:genai-proofreading) call, which the Maven registry does
 * not serve. Only the members the first commit's files of this package call are here, written
 * from those callers (MagicRewriteClient, InferenceResultForwarder, StreamingTextListener,
 * NoOpResponse, NoOpDownloadCallback, the request and options builders).
 */

/** The on-device AI service that prepares an inference engine and runs requests on it. */
interface AiCoreService {
    int getVersion() throws RemoteException;

    InferenceHandle prepare(PrepareCallback prepareCallback) throws RemoteException;

    InferenceHandle runInference(InferenceRequest request, BaseInferenceListener listener) throws RemoteException;
}

/** Names the service a client binds to. */
interface AiCoreClient {
    String getServiceName();
}

/** Finds a bound service by its name. */
interface ServiceLookup {
    Object lookupService(String serviceName) throws RemoteException;
}

/** An on-device feature a client runs (compared and printed only). */
interface Feature {
}

/** Told how a feature's download goes. */
interface DownloadCallback {
    void onStart(Feature feature);

    void onError(Feature feature, int errorCode, GenAiException exception);

    void onDownloadStarted(Feature feature, long bytesToDownload);

    void onDownloadProgress(Feature feature, long totalBytesDownloaded);
}

/** Told when preparing the inference engine fails. */
interface PrepareCallback {
    void onError(int errorCode);
}

/** A prepared engine or a running inference. */
interface InferenceHandle {
}

/** An inference handle that can be reset. */
abstract class BaseInferenceHandle implements InferenceHandle {
    public abstract void reset();
}

/**
 * A client of the service for one feature: it finds the service, prepares its engine and starts
 * inferences on it, each step given by the subclass.
 */
abstract class BaseInferenceClient {
    protected final AiCoreClient aiCoreClient;
    protected final Feature feature;
    protected final DownloadCallback downloadCallback;

    BaseInferenceClient(AiCoreClient aiCoreClient, Feature feature, DownloadCallback downloadCallback) {
        this.aiCoreClient = aiCoreClient;
        this.feature = feature;
        this.downloadCallback = downloadCallback;
    }

    protected abstract InferenceHandle prepareInferenceEngine(Object service, PrepareCallback prepareCallback) throws RemoteException;

    protected abstract InferenceHandle startInference(Object service, Object request, InferenceCallback inferenceCallback) throws RemoteException;

    protected abstract Object getService(ServiceLookup serviceLookup) throws RemoteException;
}

/** Receives the service's answer to one inference. */
abstract class BaseInferenceListener {
    public abstract void onError(int errorCode);

    public abstract void onSuccess(InferenceResponse inferenceResponse);
}

/** Receives the answer's text piece by piece while it is generated. */
abstract class BaseStreamingListener {
    public abstract void onStreamingText(String text);
}

/** One request to the service. */
final class InferenceRequest {
    final String text;
    final int requestKind;
    final int tone;
    final BaseStreamingListener streamingListener;
    final int overrideRequestKind;
    final int maxDecodeSteps;
    final RequestOptions options;

    private InferenceRequest(String text, int requestKind, int tone, BaseStreamingListener streamingListener, int overrideRequestKind, int maxDecodeSteps, RequestOptions options) {
        this.text = text;
        this.requestKind = requestKind;
        this.tone = tone;
        this.streamingListener = streamingListener;
        this.overrideRequestKind = overrideRequestKind;
        this.maxDecodeSteps = maxDecodeSteps;
        this.options = options;
    }

    static InferenceRequest create(String text, int requestKind, int tone, BaseStreamingListener streamingListener, int overrideRequestKind, int maxDecodeSteps, RequestOptions options) {
        return new InferenceRequest(text, requestKind, tone, streamingListener, overrideRequestKind, maxDecodeSteps, options);
    }
}

/** Options sent with a request; {@link #defaults} are the service's own. */
final class RequestOptions {
    static RequestOptions defaults() {
        return new RequestOptions();
    }
}

/** The service's answer: its candidates and the trace of the inference. */
final class InferenceResponse {
    private final List<Candidate> candidates;
    private final InferenceEventTraceResult traceResult;

    InferenceResponse(List<Candidate> candidates, InferenceEventTraceResult traceResult) {
        this.candidates = candidates;
        this.traceResult = traceResult;
    }

    List<Candidate> getCandidates() {
        return candidates;
    }

    InferenceEventTraceResult getTraceResult() {
        return traceResult;
    }
}

/** One answer of the service, with its tone and score. */
final class Candidate {
    private final String text;
    private final int tone;
    private final float score;

    Candidate(String text, int tone, float score) {
        this.text = text;
        this.tone = tone;
        this.score = score;
    }

    String getText() {
        return text;
    }

    int getTone() {
        return tone;
    }

    float getScore() {
        return score;
    }
}

/** The trace of one inference (compared and printed only). */
final class InferenceEventTraceResult {
}

/** Properties of the user a request is made for. */
final class UserProperties {
    static final UserProperties DEFAULT = new UserProperties();
}

/** An error of the service, with its error code. */
final class GenAiException extends Exception {
    final int errorCode;

    private GenAiException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    static GenAiException create(int errorCode, String message, Throwable cause) {
        return new GenAiException(errorCode, message, cause);
    }
}
