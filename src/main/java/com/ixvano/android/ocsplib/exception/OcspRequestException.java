package com.ixvano.android.ocsplib.exception;

/**
 * The OCSP request could not be built or sent, or the server's certificates could not be fetched.
 */
public class OcspRequestException extends OcspLibraryException {
    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
