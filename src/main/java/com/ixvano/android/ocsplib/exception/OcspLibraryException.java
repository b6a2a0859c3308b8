package com.ixvano.android.ocsplib.exception;

/**
 * Base of every exception that the OCSP library reports to its caller.
 */
public class OcspLibraryException extends Exception {
    public OcspLibraryException(String message) {
        super(message);
    }

    public OcspLibraryException(String message, Throwable cause) {
        super(message, cause);
    }
}
