/*
 * Unchecked exception with no members; the worker's static initializer catches it.
 */
package com.ixvano.android.photocollection.function.backup;

public class RestoreRequestWorker$Exception extends RuntimeException {
}
