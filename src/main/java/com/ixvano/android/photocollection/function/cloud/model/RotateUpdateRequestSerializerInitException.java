/*
 * Unchecked exception caught in serializer's static setup and its deserialize and serialize entry
 * points.
 */
package com.ixvano.android.photocollection.function.cloud.model;

public class RotateUpdateRequestSerializerInitException extends RuntimeException {
}
