/*
 * Unchecked exception caught around Request's Companion setup and write$Self$app_release.
 */
package com.ixvano.android.photocollection.function.cloud.model;

public class RotateUpdateInitException extends RuntimeException {
}
