/*
 * Firebase ObjectEncoder for zzhy objects, reached through the single shared instance zza. When
 * the class loads, it builds the same three descriptors as zzjn: logEventKey, eventCount and
 * inferenceDurationStats. Each one carries a property built by zzhg from the numbers 1, 2 and 3 in
 * that order.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

final class zzjp implements ObjectEncoder {
    /**
     * The private constructor means this field holds the only instance.
     */
    static final zzjp zza = new zzjp();

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        zzhg tagBuilder = new zzhg();
        tagBuilder.zza(1);
        builder.withProperty(tagBuilder.zzb()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("eventCount");
        zzhg tagBuilder2 = new zzhg();
        tagBuilder2.zza(2);
        builder2.withProperty(tagBuilder2.zzb()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("inferenceDurationStats");
        zzhg tagBuilder3 = new zzhg();
        tagBuilder3.zza(3);
        builder3.withProperty(tagBuilder3.zzb()).build();
    }

    @Override // com.google.firebase.encoders.Encoder
    public final void encode(Object obj, Object context) throws IOException {
        // Input must be a zzhy and the context an ObjectEncoderContext, otherwise these casts
        // throw ClassCastException.
        zzhy value = (zzhy) obj;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }

    private zzjp() {
    }
}
