/*
 * Models a request carrying a file id and an integer orientation, with a serializer that maps it
 * to the elements "file_id" (index 0) and "orientation" (index 1). Writing goes serialize →
 * beginStructure → write$Self$app_release → endStructure. Reading loops over decodeElementIndex
 * until it returns -1, collecting a bit mask of the elements seen, then passes that mask to a
 * constructor that requires both elements. Companion.serializer() hands out the shared serializer
 * object. RotateUpdate itself holds no data and only encloses Request.
 */
package com.ixvano.android.photocollection.function.cloud.model;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.CompositeDecoder;
import com.ixvano.CompositeEncoder;
import com.ixvano.DefaultConstructorMarker;
import com.ixvano.ElementEncoder;
import com.ixvano.EmptyArray;
import com.ixvano.Encoder;
import com.ixvano.GeneratedDescriptor;
import com.ixvano.GeneratedSerializer;
import com.ixvano.IntSerializer;
import com.ixvano.Intrinsics;
import com.ixvano.KSerializer;
import com.ixvano.PluginExceptions;
import com.ixvano.SerialDescriptor;
import com.ixvano.SerializationConstructorMarker;
import com.ixvano.Serializable2;
import com.ixvano.StringSerializer;
import com.ixvano.UnknownFieldException;
import com.ixvano.Decoder;

@StabilityInferred(parameters = 1)
public abstract class RotateUpdate {
    public static final int $stable = 0;

    private RotateUpdate() {
    }

    public RotateUpdate(
            DefaultConstructorMarker DefaultConstructorMarker) {
        this();
    }

    @Serializable2
    @StabilityInferred(parameters = 1)
    public static final class Request {
        /**
         * Used by deserialization. In seen, bit 1 means file_id arrived and bit 2 means
         * orientation arrived, and both are required, so seen & 3 must equal 3. For example, seen
         * = 1 (only file_id) gives 1 != 3, and the missing-field exception is raised with the
         * descriptor.
         */
        public Request(int seen, String fileId, int orientation, SerializationConstructorMarker 
                serializationConstructorMarker) {
            if (3 != (seen & 3)) {
                PluginExceptions.throwMissingFieldException(seen, 3, serializer.INSTANCE.getDescriptor());
                throw null;
            }
            this.fileId = fileId;
            this.orientation = orientation;
        }

        private final String fileId;
        /**
         * Not range-checked by either constructor; any int is stored as given.
         */
        private final int orientation;
        public static final int $stable = 0;
        public static final Companion Companion;

        public static final class Companion {
            private Companion() {
            }

            public Companion(
                    DefaultConstructorMarker DefaultConstructorMarker) {
                this();
            }

            /**
             * Gives callers the KSerializer for Request, which is the shared serializer.INSTANCE.
             */
            public final KSerializer serializer() {
                try {
                    return serializer.INSTANCE;
                } catch (RotateUpdateRequestException e) {
                    return null;
                }
            }
        }

        @StabilityInferred(parameters = 0)
        public static final class serializer implements GeneratedSerializer {
            public static final int $stable = 8;
            public static final serializer INSTANCE;
            /**
             * Element names and order. Indices 0 and 1 used by the encoder and decoder must match
             * the addElement order below.
             */
            private static final SerialDescriptor descriptor;

            static {
                serializer instance = null;
                SerialDescriptor serialDescriptor = null;
                try {
                    instance = new serializer();
                    // Declares 2 elements, both added with optional = false, which is why the
                    // constructor's mask must be 3.
                    GeneratedDescriptor st = new GeneratedDescriptor("com.ixvano.android.photocollection.function.cloud.model.RotateUpdate.Request", instance, 2);
                    st.addElement("file_id", false);
                    st.addElement("orientation", false);
                    serialDescriptor = st;
                } catch (RotateUpdateRequestSerializerInitException e) {
                }
                INSTANCE = instance;
                descriptor = serialDescriptor;
            }

            private serializer() {
            }

            @Override
            public final KSerializer[] childSerializers() {
                // Slot positions mirror the element indices: String for 0 and Int for 1.
                // Integer.parseInt("0") is 0, so slot 0 is always filled.
                KSerializer[] serializers = new KSerializer[2];
                if (Integer.parseInt("0") != 0) {
                    serializers = null;
                } else {
                    serializers[0] = StringSerializer.INSTANCE;
                }
                serializers[1] = IntSerializer.INSTANCE;
                return serializers;
            }

            public final Request deserialize_2(Decoder decoder) {
                Intrinsics.checkNotNullParameter(decoder, "decoder");
                String flag = "0";
                int step;
                String nextFlag;
                int reading;
                SerialDescriptor serialDescriptor;
                // parseInt("0") is 0, so the else branch runs: the descriptor is taken, reading =
                // 1 and step = 3.
                if (Integer.parseInt("0") != 0) {
                    step = 8;
                    nextFlag = "0";
                    reading = 0;
                    serialDescriptor = null;
                } else {
                    serialDescriptor = descriptor;
                    reading = 1;
                    nextFlag = "4";
                    step = 3;
                }
                int seen;
                // With step = 3 (nonzero), step resets to 0 and seen starts at 0, so the mask
                // begins empty.
                if (step != 0) {
                    step = 0;
                    seen = 0;
                } else {
                    step += 13;
                    reading = 1;
                    flag = nextFlag;
                    seen = 1;
                }
                // flag is still "0", so step becomes 3, and the next test opens the structure
                // through beginStructure.
                if (Integer.parseInt(flag) != 0) {
                    step += 9;
                } else {
                    step += 3;
                }
                CompositeDecoder compositeDecoder;
                int orientation;
                if (step != 0) {
                    compositeDecoder = decoder.beginStructure(serialDescriptor);
                    // Stays 0 if no orientation element arrives; the mask check then rejects the
                    // result.
                    orientation = 0;
                } else {
                    orientation = 1;
                    compositeDecoder = null;
                }
                // Throws NullPointerException here if no decoder was obtained, before the loop
                // uses it.
                compositeDecoder.getClass();
                String fileId = null;
                // Reads elements until the decoder reports the end of the structure (-1).
                while (reading != 0) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    if (index != -1) {
                        // Each known index records its bit. Reading both elements gives seen = 1 |
                        // 2 = 3, which passes the constructor; any index other than 0 or 1 throws
                        // UnknownFieldException.
                        if (index == 0) {
                            fileId = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                            seen |= 1;
                        } else if (index == 1) {
                            orientation = compositeDecoder.decodeIntElement(serialDescriptor, 1);
                            seen |= 2;
                        } else {
                            throw new UnknownFieldException(index);
                        }
                    } else {
                        reading = 0;
                    }
                }
                // The structure is closed before the object is built, so the decoder is left
                // positioned after this element.
                compositeDecoder.endStructure(serialDescriptor);
                return new Request(seen, fileId, orientation, null);
            }

            /**
             * Checks both arguments for null, then writes the fields between beginStructure and
             * endStructure. parseInt("0") is 0, so both the value check and write$Self$app_release
             * always run.
             */
            public final void serialize(Encoder encoder, Request request) {
                Intrinsics.checkNotNullParameter(encoder, "encoder");
                if (Integer.parseInt("0") == 0) {
                    Intrinsics.checkNotNullParameter(request, "value");
                }
                SerialDescriptor serialDescriptor = descriptor;
                CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
                if (Integer.parseInt("0") != 0) {
                    compositeEncoder = null;
                } else {
                    Request.write$Self$app_release(request, compositeEncoder, serialDescriptor);
                }
                compositeEncoder.endStructure(serialDescriptor);
            }

            @Override
            public KSerializer[] typeParametersSerializers() {
                return EmptyArray.EMPTY_SERIALIZER_ARRAY;
            }

            @Override
            public final SerialDescriptor getDescriptor() {
                return descriptor;
            }

            @Override
            public Object deserialize(Decoder decoder) {
                try {
                    return deserialize_2(decoder);
                } catch (RotateUpdateRequestSerializerInitException e) {
                    return null;
                }
            }

            @Override
            public void serialize(Encoder encoder, Object obj) {
                try {
                    serialize(encoder, (Request) obj);
                } catch (RotateUpdateRequestSerializerInitException e) {
                }
            }
        }

        /**
         * For building requests in code: it rejects a null fileId and skips the mask check that
         * deserialization uses.
         */
        public Request(String fileId, int orientation) {
            Intrinsics.checkNotNullParameter(fileId, "fileId");
            this.fileId = fileId;
            this.orientation = orientation;
        }

        public static void getFileId$annotations() {
        }

        public static void getOrientation$annotations() {
        }

        static {
            // Creates the Companion once at class load.
            Companion companion = null;
            try {
                companion = new Companion(null);
            } catch (RotateUpdateInitException e) {
            }
            Companion = companion;
        }

        /**
         * Writes file_id at index 0 and then orientation at index 1. The encoder is cast to
         * ElementEncoder, so one that does not implement it throws ClassCastException. The string
         * call takes (descriptor, index, value), while the int call takes (index, value,
         * descriptor).
         */
        public static final void write$Self$app_release(Request request, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
            try {
                String str = request.fileId;
                ElementEncoder p = (ElementEncoder) compositeEncoder;
                p.encodeStringElement(serialDescriptor, 0, str);
                p.encodeIntElement(1, request.orientation, serialDescriptor);
            } catch (RotateUpdateInitException e) {
            }
        }

        public final String getFileId() {
            return this.fileId;
        }

        public final int getOrientation() {
            return this.orientation;
        }
    }
}
