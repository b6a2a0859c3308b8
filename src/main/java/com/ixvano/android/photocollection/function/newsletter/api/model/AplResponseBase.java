package com.ixvano.android.photocollection.function.newsletter.api.model;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.BooleanSerializer;
import com.ixvano.CompositeDecoder;
import com.ixvano.CompositeEncoder;
import com.ixvano.Decoder;
import com.ixvano.DefaultConstructorMarker;
import com.ixvano.Encoder;
import com.ixvano.GeneratedSerializer;
import com.ixvano.KSerializer;
import com.ixvano.P40;
import com.ixvano.PluginGeneratedSerialDescriptor;
import com.ixvano.SerialDescriptor;
import com.ixvano.Serializable;
import com.ixvano.SerializationConstructorMarker;
import com.ixvano.StringSerializer;
import com.ixvano.UnknownFieldException;
import com.ixvano.VD;
import com.ixvano.oN;

/**
 * Base of newsletter API responses. result is compared with the RESULT_ constants, and isNoData is
 * tied to RESULT_NO_DATA.
 */
@StabilityInferred(parameters = 1)
@Serializable
public class AplResponseBase {
    public static final int $stable = 0;
    public static final Companion Companion;

    public AplResponseBase() {
        // result has no initializer, so it is still null at this point. isNoData therefore comes
        // from VD.J(null, "999999999").
        isNoData = VD.J(result, "999999999");
    }

    /**
     * For Serialize Only
     */
    public AplResponseBase(int seen1, String result, boolean isNoData, SerializationConstructorMarker serializationConstructorMarker) {
        // A missing result stays null. A missing isNoData is derived from the already decoded
        // result, so the result branch must run first. For example, seen1 = 1 derives isNoData
        // from the decoded result and "999999999".
        if ((seen1 & 1) == 0) {
            this.result = null;
        } else {
            this.result = result;
        }
        if ((seen1 & 2) == 0) {
            this.isNoData = VD.J(this.result, "999999999");
        } else {
            this.isNoData = isNoData;
        }
    }

    public final boolean isNoData() {
        return isNoData;
    }

    private String result;
    /**
     * Set only in the constructors. It is not recomputed from result later.
     */
    private final boolean isNoData;

    public static void getResult$annotations() {}

    public static final void write$Self(AplResponseBase self, CompositeEncoder output, SerialDescriptor serialDesc) {
        // A null result is the default and is written only when output.m returns true.
        if (output.m(serialDesc) || self.result != null) {
            output.o(serialDesc, 0, StringSerializer.INSTANCE, self.result);
        }
        // isNoData is written only when output.m returns true or when it differs from the value
        // derived from result. Decoding re-derives it the same way when it is absent.
        if (output.m(serialDesc) || self.isNoData != VD.J(self.result, "999999999")) {
            ((P40) output).s(serialDesc, 1, self.isNoData);
        }
    }

    public final String getResult() {
        return result;
    }

    @StabilityInferred(parameters = 0)
    public static final class serializer implements GeneratedSerializer {
        public static final serializer INSTANCE;
        public static final int $stable = 8;
        private static final SerialDescriptor descriptor;


        @Override
        public final KSerializer[] childSerializers() {
            // The result element is wrapped with VD.k0 because result may be null. isNoData is a
            // plain boolean.
            return new KSerializer[]{VD.k0(StringSerializer.INSTANCE), BooleanSerializer.INSTANCE};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final AplResponseBase deserializeTyped(Decoder decoder) {
            SerialDescriptor serialDesc = descriptor;
            CompositeDecoder input = decoder.beginStructure(descriptor);
            String fieldOne = null;
            // Used only when bit 0x2 is set. Otherwise the constructor derives isNoData from
            // result.
            boolean fieldTwo = false;
            int localBitMask = 0;
            boolean flagInput = true;

            while (flagInput) {
                int inputIndex = input.n(serialDesc);

                switch (inputIndex) {
                    case -1:
                        flagInput = false;
                        break;
                    case 0:
                        fieldOne = (String) input.h(serialDesc, 0, StringSerializer.INSTANCE, fieldOne);
                        localBitMask |= 0x00000001;
                        break;
                    case 1:
                        fieldTwo = input.decodeBooleanElement(serialDesc, 1);
                        localBitMask |= 0x00000002;
                        break;
                    default:
                        throw new UnknownFieldException(inputIndex);
                }
            }
            input.endStructure(serialDesc);
            return new AplResponseBase(localBitMask, fieldOne, fieldTwo, null);
        }

        public final void serialize(Encoder encoder, AplResponseBase value) {
            VD.R(encoder, "encoder");
            VD.R(value, "value");
            SerialDescriptor serialDesc = descriptor;
            CompositeEncoder output = encoder.beginStructure(descriptor);

            AplResponseBase.write$Self(value, output, serialDesc);

            output.endStructure(serialDesc);

        }

        @Override
        public Object deserialize(Decoder decoder) {
            return deserializeTyped(decoder);
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            serialize(encoder, (AplResponseBase) value);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return oN.c;
        }

        private serializer() {}

        static {
            serializer singleton = new serializer();
            INSTANCE = singleton;
            // Index 0 is result and index 1 is isNoData. Both are optional, and the decoding
            // constructor fills in a default for each.
            PluginGeneratedSerialDescriptor generatedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.ixvano.android.photocollection.function.newsletter.api.model.AplResponseBase", singleton, 2);
            generatedSerialDescriptor.addElement("result", true);
            generatedSerialDescriptor.addElement("isNoData", true);
            descriptor = generatedSerialDescriptor;
        }
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer serializer() {
            return (KSerializer) AplResponseBase.serializer.INSTANCE;
        }
    }

    /**
     * Codes are nine-character strings matched as text. Keep them as String, because leading zeros
     * would be lost as numbers.
     */
    public static final String RESULT_SUCCESS = "000000000";
    public static final String RESULT_KEY_CHANGED = "000000001";
    public static final String RESULT_PERMISSION_CHANGED = "000000002";
    public static final String RESULT_KEY_REGISTERED = "000000003";
    public static final String RESULT_NO_DATA = "999999999";
    public static final String RESULT_PERMISSION_NOT_INITIALIZED = "100000000";

    static {
        Companion companion = new Companion((DefaultConstructorMarker)null);
        Companion = companion;
    }


}
