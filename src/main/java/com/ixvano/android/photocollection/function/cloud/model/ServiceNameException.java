/*
 * Unchecked exception with no members beyond RuntimeException's default constructor.
 */
package com.ixvano.android.photocollection.function.cloud.model;

public class ServiceNameException extends RuntimeException {
}
