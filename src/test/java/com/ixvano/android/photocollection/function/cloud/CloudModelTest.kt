/*
 * Plain JVM tests of the cloud upload model. They cover the size and validity checks on
 * Upload.Request, its JSON form, and httpError's mapping from status codes to error objects.
 * request builds an Upload.Request from a Content with a fixed taken time, so the results do not
 * depend on the clock.
 */
package com.ixvano.android.photocollection.function.cloud

import com.ixvano.android.photocollection.function.cloud.model.HttpError
import com.ixvano.android.photocollection.function.cloud.model.Upload
import com.ixvano.android.photocollection.function.content.constants.MediaType
import com.ixvano.android.photocollection.function.content.db.view.Content
import com.ixvano.httpError
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.LocalDateTime

class CloudModelTest {
    private fun request(type: MediaType, size: Long, name: String = "a.jpg") =
        Upload.Request(Content(type, name, size, LocalDateTime.of(2026, 12, 1, 9, 30, 0)))

    @Test
    fun sizeLimitsAreInclusive() {
        // Each limit is inclusive: an image passes at 31457280 bytes and fails one byte above, and
        // a video named .mp4 passes at 209715200 and fails at 209715201.
        assertFalse(request(MediaType.Image, 31457280L).isSizeOver())
        assertTrue(request(MediaType.Image, 31457281L).isSizeOver())
        assertFalse(request(MediaType.Video, 209715200L, "a.mp4").isSizeOver())
        assertTrue(request(MediaType.Video, 209715201L, "a.mp4").isSizeOver())
    }

    @Test
    fun exifDateAndExtensionRules() {
        val valid = request(MediaType.Image, 1)
        assertFalse(valid.isInvalidExifDate())
        // Both an empty takenDate and one that does not parse count as invalid.
        assertTrue(valid.copy(takenDate = "").isInvalidExifDate())
        assertTrue(valid.copy(takenDate = "20261301093000").isInvalidExifDate())
        assertFalse(valid.isUnsupportedExtension)
        // Only the extension differs from the valid request, and .xyz is unsupported.
        assertTrue(request(MediaType.Image, 1, "a.xyz").isUnsupportedExtension)
    }

    @Test
    fun fileTypeGoesOnTheWireAsItsNumber() {
        val json = Json.encodeToString(request(MediaType.Video, 5, "clip.mp4"))
        // The media type goes out as the number 2 under file_type_cd. Decoding gives back an equal
        // request, so the mapping works both ways.
        assertTrue(json, json.contains("\"file_type_cd\":2"))
        assertEquals(request(MediaType.Video, 5, "clip.mp4"), Json.decodeFromString<Upload.Request>(json))
    }

    @Test
    fun serverCodesMapToTheirErrors() {
        // assertSame requires 413 to map to the one shared INSTANCE, while an unknown code such as
        // 418 gets a new error that keeps the code.
        assertSame(HttpError.StorageCapacityOverException.INSTANCE, httpError(413))
        val unknown = httpError(418)
        assertTrue(unknown is HttpError.UndefinedErrorCodeException)
        assertEquals(418, unknown.code)
    }
}
