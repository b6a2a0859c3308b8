package com.ixvano.android.ocsplib.exception;

/**
 * The OCSP response is malformed, unsuccessful, or not validly signed.
 */
public class OcspResponseException extends OcspLibraryException {
    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
