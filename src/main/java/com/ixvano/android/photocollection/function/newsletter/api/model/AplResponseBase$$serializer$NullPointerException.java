/*
 * Unchecked exception type declaring no fields, constructors or methods itself.
 */
package com.ixvano.android.photocollection.function.newsletter.api.model;

public class AplResponseBase$$serializer$NullPointerException extends RuntimeException {
}
