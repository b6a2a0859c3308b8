/*
 * Maps the server's file types to and from their integer codes during serialization.
 */
package com.ixvano.android.photocollection.function.cloud.model.params

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The cloud server's file types, on the wire as their number (`file_type_cd`). */
enum class FileTypes(val rawValue: Int) {
    Image(1),
    Video(2);

    /**
     * Doubles as the enum's serializer, so a type is written as its plain integer rather than its
     * name.
     */
    companion object : KSerializer<FileTypes> {
        override val descriptor = PrimitiveSerialDescriptor("FileTypes", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: FileTypes) = encoder.encodeInt(value.rawValue)

        /**
         * Looks the code up among the entries; an unknown code, such as 3, throws instead of
         * falling back to a default.
         */
        override fun deserialize(decoder: Decoder): FileTypes = decoder.decodeInt().let { raw ->
            entries.firstOrNull { it.rawValue == raw } ?: throw IllegalArgumentException("Unknown file type $raw")
        }
    }
}
