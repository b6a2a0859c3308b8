package com.ixvano.android.photocollection.function.newsletter.api.model;

import androidx.compose.runtime.internal.StabilityInferred;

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
import com.ixvano.android.photocollection.common.PhotoCloudApplication;
import com.ixvano.oN;

/**
 * Request fields shared by newsletter API calls. Both platform and package_name may be absent when
 * decoding.
 */
@StabilityInferred(parameters = 1)
@Serializable
public class AplRequestBase {
    public static final int $stable = 0;
    public static final Companion Companion;

    static {
        Companion = new Companion(null);
    }

    /**
     * PhotoCloudApplication.config and its context must already be available. This applies here
     * and whenever a decoded request lacks package_name.
     */
    public AplRequestBase() {
        platform = "02";
        packageName = PhotoCloudApplication.config.getContext().getPackageName();
    }

    /**
     * For Serializable Only
     */
    public AplRequestBase(int seen1, String platform, String packageName, SerializationConstructorMarker serializationConstructorMarker) {
        // seen1 bit 0x1 marks platform as decoded and bit 0x2 marks package_name. An absent field
        // gets the same default as the no-arg constructor. For example, seen1 = 2 gives platform
        // "02" with the decoded package name.
        if ((seen1 & 1) == 0) {
            this.platform = "02";
        } else {
            this.platform = platform;
        }
        if ((seen1 & 2) == 0) {
            this.packageName = PhotoCloudApplication.config.getContext().getPackageName();
        } else {
            this.packageName = packageName;
        }
    }
    /**
     * @see AplRequestBase#AplRequestBase(int, String, String, SerializationConstructorMarker)
     */
    private final String platform;

    /**
     * @see AplRequestBase#AplRequestBase(int, String, String, SerializationConstructorMarker)
     */
    private final String packageName;

    public static void getPackageName$annotations() {}

    public static void getPlatform$annotations() {}

    /**
     * A field for which VD.J with its default holds is skipped unless output.m returns true. The
     * defaults here must therefore match those in the constructors, or a skipped field would
     * decode to a different value.
     */
    public static final void write$Self(AplRequestBase self, CompositeEncoder output, SerialDescriptor serialDesc) {

        if (output.m(serialDesc) || !VD.J(self.platform, "02")) {
            ((P40) output).z(serialDesc, 0, self.platform);
        }
        // Same rule as for platform, written in inverted form. package_name is skipped only when
        // output.m is false and VD.J matches the current package name.
        if (!output.m(serialDesc) && VD.J(self.packageName, PhotoCloudApplication.config.getContext().getPackageName())) {
        } else {
            ((P40) output).z(serialDesc, 1, self.packageName);
        }
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getPlatform() {
        return platform;
    }

    @StabilityInferred(parameters = 0)
    public static final class serializer implements GeneratedSerializer {
        public static final serializer INSTANCE;
        private static final SerialDescriptor descriptor;
        public static final int $stable = 8;

        static {
            serializer singleton = new serializer();
            INSTANCE = singleton;
            // The order in which elements are added fixes their indices: 0 is platform and 1 is
            // package_name. deserializeTyped and write$Self use the same numbers. Both are added
            // as optional, which matches the defaults filled in when they are absent.
            PluginGeneratedSerialDescriptor generatedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.ixvano.android.photocollection.function.newsletter.api.model.AplRequestBase", singleton, 2);
            generatedSerialDescriptor.addElement("platform", true);
            generatedSerialDescriptor.addElement("package_name", true);
            descriptor = generatedSerialDescriptor;
        }

        private serializer() {}

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final KSerializer[] childSerializers() {
            return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE};
        }

        public final AplRequestBase deserializeTyped(Decoder decoder) {
            SerialDescriptor serialDesc = descriptor;
            CompositeDecoder input = decoder.beginStructure(descriptor);

            // Records which elements were read. The bits must match those tested in the decoding
            // constructor.
            int localBitMask = 0;
            boolean flagInput = true;
            String fieldOne = null;
            String fieldTwo = null;

            while (flagInput) {
                int inputIndex = input.n(serialDesc);

                // -1 ends the loop. Any index other than 0 or 1 throws UnknownFieldException, so
                // an unknown element is never silently dropped.
                switch (inputIndex) {
                    case -1:
                        flagInput = false;
                        break;
                    case 0:
                        fieldOne = input.decodeStringElement(serialDesc, 0);
                        localBitMask |= 0x00000001;
                        break;
                    case 1:
                        fieldTwo = input.decodeStringElement(serialDesc, 1);
                        localBitMask |= 0x00000002;
                        break;
                    default:
                        throw new UnknownFieldException(inputIndex);
                }
            }
            input.endStructure(serialDesc);

            // Unset bits make the constructor fill in defaults, so null locals for unread fields
            // never reach the object.
            return new AplRequestBase(localBitMask, fieldOne, fieldTwo, null);

        }

        public final void serialize(Encoder encoder, AplRequestBase value) {
            VD.R(encoder, "encoder");
            VD.R(value, "value");
            SerialDescriptor serialDesc = descriptor;
            CompositeEncoder output = encoder.beginStructure(descriptor);

            AplRequestBase.write$Self(value, output, serialDesc);

            output.endStructure(serialDesc);
        }

        @Override
        public Object deserialize(Decoder decoder) {
            return deserializeTyped(decoder);
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            serialize(encoder, (AplRequestBase) value);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return oN.c;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer serializer() {
            return (KSerializer) serializer.INSTANCE;
        }
    }
}
