/*
 * Declares an unchecked exception with no members of its own, inheriting everything from
 * RuntimeException.
 */
package com.ixvano.android.photocollection.function.cloud.model.params;

public class FileTypes$NullPointerException extends RuntimeException {
}
