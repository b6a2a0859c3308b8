package com.ixvano.android.ocsplib.exception;

/**
 * A parameter given to the library is wrong, or the library is not initialized.
 */
public class OcspParameterException extends OcspLibraryException {
    public OcspParameterException(String message) {
        super(message);
    }

    public OcspParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
