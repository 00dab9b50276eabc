/*
 * Firebase ObjectEncoder for zzhv objects, reached through the single shared instance zza. When
 * the class loads, it builds four field descriptors, named errorCode, isColdCall, imageInfo and
 * options. Each one carries a property built by zzhg from the numbers 1 to 4 in that order.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

final class zzjo implements ObjectEncoder {
    /**
     * The private constructor means this field holds the only instance.
     */
    static final zzjo zza = new zzjo();

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        zzhg tagBuilder = new zzhg();
        tagBuilder.zza(1);
        builder.withProperty(tagBuilder.zzb()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("isColdCall");
        zzhg tagBuilder2 = new zzhg();
        tagBuilder2.zza(2);
        builder2.withProperty(tagBuilder2.zzb()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        zzhg tagBuilder3 = new zzhg();
        tagBuilder3.zza(3);
        builder3.withProperty(tagBuilder3.zzb()).build();
        FieldDescriptor.Builder builder4 = FieldDescriptor.builder("options");
        zzhg tagBuilder4 = new zzhg();
        tagBuilder4.zza(4);
        builder4.withProperty(tagBuilder4.zzb()).build();
    }

    @Override // com.google.firebase.encoders.Encoder
    public final void encode(Object obj, Object context) throws IOException {
        // Input must be a zzhv and the context an ObjectEncoderContext, otherwise these casts
        // throw ClassCastException.
        zzhv value = (zzhv) obj;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        throw null;
    }

    private zzjo() {
    }
}
