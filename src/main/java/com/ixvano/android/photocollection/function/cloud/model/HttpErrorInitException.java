/*
 * Unchecked exception caught while building HttpError's singleton instances.
 */
package com.ixvano.android.photocollection.function.cloud.model;

public class HttpErrorInitException extends RuntimeException {
}
