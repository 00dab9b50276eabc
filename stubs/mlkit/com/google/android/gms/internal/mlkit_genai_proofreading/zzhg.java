package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;

/**
 * STAND-IN for the protobuf tag builder of ML Kit GenAI's proofreading internals
 * (com.google.mlkit:genai-proofreading), which the Maven registry does not serve; it hands on to
 * firebase-encoders-proto's AtProtobuf. Only the members the field encoders (zzjn, zzjo, zzjp)
 * call are here: zza sets a field's tag, zzb builds the annotation that carries it.
 */
final class zzhg {
    private final AtProtobuf builder = new AtProtobuf();

    zzhg zza(int tag) {
        builder.tag(tag);
        return this;
    }

    Protobuf zzb() {
        return builder.build();
    }
}
