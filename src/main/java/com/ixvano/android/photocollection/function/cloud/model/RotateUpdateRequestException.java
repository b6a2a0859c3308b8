/*
 * Unchecked exception caught in Companion.serializer(), which then returns null.
 */
package com.ixvano.android.photocollection.function.cloud.model;

public class RotateUpdateRequestException extends RuntimeException {
}
