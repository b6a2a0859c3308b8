/*
 * Unchecked exception with no fields, constructors or behavior of its own.
 */
package com.ixvano.android.photocollection.function.backup;

public class RestoreRequestWorker$startWork$1$1$IOException extends RuntimeException {
}
