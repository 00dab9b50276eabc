/*
 * Builds proofreading log events from one options object and hands them to the logger fetched for
 * "genai-proofreading". The constructor turns the options' input-type and language codes into enum
 * values and freezes them into the config zza once. Each public method creates fresh builders,
 * attaches that same config, and passes the finished event with its kind to zzb.zzc: zzb for
 * create, zza for close, zzc for a failed inference and zzd for a successful one.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.mlkit.genai.proofreading.ProofreaderOptions;
import com.google.mlkit.genai.proofreading.ProofreadingRequest;
import com.google.mlkit.genai.proofreading.ProofreadingResult;

public final class zzht {
    /**
     * Config built once in the constructor and attached to every event this instance emits, so all
     * events share the same input type and language.
     */
    private final zzxr zza;
    /**
     * Receives every finished event together with its event kind.
     */
    private final zzaaa zzb;

    public zzht(ProofreaderOptions proofreaderOptions) {
        zzxp inputType;
        zzuc language;
        zzaaa logger = zzaaj.zzb("genai-proofreading");
        // Code 1 maps to keyboard and 2 to voice; any other value, such as 0 or a negative number,
        // is logged as unknown.
        switch (proofreaderOptions.zza()) {
            case 1:
                inputType = zzxp.INPUT_TYPE_KEYBOARD;
                break;
            case 2:
                inputType = zzxp.INPUT_TYPE_VOICE;
                break;
            default:
                inputType = zzxp.INPUT_TYPE_UNKNOWN;
                break;
        }
        // Codes 0 to 8 each pick one language; anything outside that range, for example 9, falls
        // back to unknown rather than failing.
        switch (proofreaderOptions.zzb()) {
            case 0:
                language = zzuc.SAPI_LANGUAGE_ENGLISH;
                break;
            case 1:
                language = zzuc.SAPI_LANGUAGE_JAPANESE;
                break;
            case 2:
                language = zzuc.SAPI_LANGUAGE_KOREAN;
                break;
            case 3:
                language = zzuc.SAPI_LANGUAGE_GERMAN;
                break;
            case 4:
                language = zzuc.SAPI_LANGUAGE_FRENCH;
                break;
            case 5:
                language = zzuc.SAPI_LANGUAGE_ITALIAN;
                break;
            case 6:
                language = zzuc.SAPI_LANGUAGE_SPANISH;
                break;
            case 7:
                language = zzuc.SAPI_LANGUAGE_CHINESE;
                break;
            case 8:
                language = zzuc.SAPI_LANGUAGE_PORTUGUESE;
                break;
            default:
                language = zzuc.SAPI_LANGUAGE_UNKNOWN;
                break;
        }
        // Both values are set on the builder before zze() freezes them, because zza is final and
        // cannot change afterwards.
        zzxo configBuilder = new zzxo();
        configBuilder.zzb(inputType);
        configBuilder.zzc(language);
        this.zza = configBuilder.zze();
        this.zzb = logger;
    }

    /**
     * Keeps no state of its own, so each call emits a new close event.
     */
    public final void zza() {
        zzud eventBuilder = new zzud();
        zzxs closeEventBuilder = new zzxs();
        closeEventBuilder.zzb(this.zza);
        eventBuilder.zzc(closeEventBuilder.zzc());
        this.zzb.zzc(zzaab.zze(eventBuilder), zzub.SAPI_PROOFREADING_CLOSE);
    }

    public final void zzb() {
        zzud eventBuilder = new zzud();
        zzxv createEventBuilder = new zzxv();
        createEventBuilder.zzb(this.zza);
        eventBuilder.zzd(createEventBuilder.zzc());
        this.zzb.zzc(zzaab.zze(eventBuilder), zzub.SAPI_PROOFREADING_CREATE);
    }

    /**
     * Records only the inference id and an error kind, with no sizes or latencies. Codes outside
     * the listed set fall through to unknown; for example 3 becomes UNKNOWN_ERROR, while -100
     * becomes request too small.
     */
    public final void zzc(int inferenceId, int errorCode) {
        zzua errorType;
        zzud eventBuilder = new zzud();
        zzxy inferenceEventBuilder = new zzxy();
        inferenceEventBuilder.zzc(this.zza);
        zzxl inferenceDetailsBuilder = new zzxl();
        inferenceDetailsBuilder.zzc(inferenceId);
        if (errorCode == 4) {
            errorType = zzua.SAPI_REQUEST_PROCESSING_ERROR;
        } else if (errorCode == 7) {
            errorType = zzua.SAPI_CANCELLED;
        } else if (errorCode == 11) {
            errorType = zzua.SAPI_RESPONSE_PROCESSING_ERROR;
        } else if (errorCode == 12) {
            errorType = zzua.SAPI_REQUEST_TOO_LARGE;
        } else if (errorCode == 15) {
            errorType = zzua.SAPI_RESPONSE_GENERATION_ERROR;
        } else if (errorCode == 501) {
            errorType = zzua.SAPI_NOT_ENOUGH_DISK_SPACE;
        } else if (errorCode == 604) {
            errorType = zzua.SAPI_NEEDS_SYSTEM_UPDATE;
        } else if (errorCode == 8) {
            errorType = zzua.SAPI_NOT_AVAILABLE;
        } else if (errorCode == 9) {
            errorType = zzua.SAPI_BUSY;
        } else if (errorCode == -100) {
            errorType = zzua.SAPI_REQUEST_TOO_SMALL;
        } else {
            errorType = zzua.UNKNOWN_ERROR;
        }
        inferenceDetailsBuilder.zzb(errorType);
        inferenceEventBuilder.zzd(inferenceDetailsBuilder.zzi());
        eventBuilder.zze(inferenceEventBuilder.zze());
        this.zzb.zzc(zzaab.zze(eventBuilder), zzub.SAPI_PROOFREADING_INFERENCE);
    }

    /**
     * Logs a successful inference as NO_ERROR, with the cold-call flag, the input length, the
     * longest suggestion length and both latencies passed in. For suggestions "a" and "abc" the
     * logged maximum is 3.
     */
    public final void zzd(int inferenceId, ProofreadingRequest proofreadingRequest, ProofreadingResult proofreadingResult, long latencyMs, long totalLatencyMs, boolean isColdCall) {
        // Longest suggestion text, or -1 when there are no suggestions.
        int maxSuggestionLength = proofreadingResult.getResults().stream().mapToInt(new zzhs()).max().orElse(-1);
        zzud eventBuilder = new zzud();
        zzxy inferenceEventBuilder = new zzxy();
        inferenceEventBuilder.zzc(this.zza);
        zzxl inferenceDetailsBuilder = new zzxl();
        inferenceDetailsBuilder.zzc(inferenceId);
        inferenceDetailsBuilder.zzf(isColdCall);
        inferenceDetailsBuilder.zzb(zzua.NO_ERROR);
        // Character count of the request's zzb() text, measured with length().
        inferenceDetailsBuilder.zze(proofreadingRequest.zzb().length());
        inferenceDetailsBuilder.zzh(maxSuggestionLength);
        inferenceDetailsBuilder.zzd(latencyMs);
        inferenceDetailsBuilder.zzg(totalLatencyMs);
        inferenceEventBuilder.zzd(inferenceDetailsBuilder.zzi());
        eventBuilder.zze(inferenceEventBuilder.zze());
        this.zzb.zzc(zzaab.zze(eventBuilder), zzub.SAPI_PROOFREADING_INFERENCE);
    }
}
