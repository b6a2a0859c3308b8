/*
 * Represents cloud-service error responses as one exception hierarchy keyed by an integer code
 * that getCode returns. Each nested subclass except UndefinedErrorCodeException is a singleton:
 * its static initializer builds one INSTANCE through a private constructor that passes a fixed
 * code up to HttpError. UndefinedErrorCodeException instead has a public constructor, so a new
 * object can carry whatever code was received. All paths end in the private HttpError constructor
 * that stores the code. Because the class implements AppError, these failures can be handled
 * wherever an AppError is expected.
 */
package com.ixvano.android.photocollection.function.cloud.model;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.AppError;

import kotlin.jvm.internal.DefaultConstructorMarker;

@StabilityInferred(parameters = 1)
public abstract class HttpError extends Exception implements AppError {
    /**
     * Set once at construction. For a singleton it is the literal from its subclass constructor;
     * for UndefinedErrorCodeException it is the caller's value. No two singletons share a code.
     */
    private final int code;

    public static final int $stable = 0;


    /**
     * Private, so only this class and its nested subclasses can create instances; they reach it
     * through the public overload below.
     */
    private HttpError(int i) {
        this.code = i;
    }

    /**
     * Forwards to the private constructor. Every subclass passes null for the marker, and it is
     * never read.
     */
    public HttpError(
            int i, DefaultConstructorMarker DefaultConstructorMarker) {
        this(i);
    }

    /**
     * Returns the stored code, e.g. 404 for HttpNotFoundException.INSTANCE, or 777 for new
     * UndefinedErrorCodeException(777).
     */
    public final int getCode() {
        return this.code;
    }

    @StabilityInferred(parameters = 1)
    public static final class AccountStatusException extends HttpError {
        public static final int $stable = 0;
        /**
         * One shared object, so callers can compare with ==. Because the exception is reused, its
         * stack trace is the one captured when this class was first initialized, not at the place
         * it is later thrown.
         */
        public static final AccountStatusException INSTANCE;

        static {
            // Builds INSTANCE once at class load. If the constructor threw HttpErrorInitException,
            // the catch would leave INSTANCE null rather than fail class initialization; every
            // singleton below uses this same pattern.
            AccountStatusException accountStatusException = null;
            try {
                accountStatusException = new AccountStatusException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = accountStatusException;
        }

        /**
         * Private, so INSTANCE is the only AccountStatusException, and its getCode is 306.
         */
        private AccountStatusException() {
            super(306, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class DuplicateEntryException extends HttpError {
        public static final int $stable = 0;
        public static final DuplicateEntryException INSTANCE;

        static {
            DuplicateEntryException duplicateEntryException = null;
            try {
                duplicateEntryException = new DuplicateEntryException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = duplicateEntryException;
        }

        /**
         * Private constructor keeps INSTANCE the only object of this type; getCode reports 423.
         */
        private DuplicateEntryException() {
            super(423, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class FileNotFoundException extends HttpError {
        public static final int $stable = 0;
        public static final FileNotFoundException INSTANCE;

        static {
            FileNotFoundException fileNotFoundException = null;
            try {
                fileNotFoundException = new FileNotFoundException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = fileNotFoundException;
        }

        /**
         * Code 405 here, and the private constructor makes INSTANCE the sole object.
         */
        private FileNotFoundException() {
            super(405, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class FileSizeMismatchException extends HttpError {
        public static final int $stable = 0;
        public static final FileSizeMismatchException INSTANCE;

        static {
            FileSizeMismatchException fileSizeMismatchException = null;
            try {
                fileSizeMismatchException = new FileSizeMismatchException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = fileSizeMismatchException;
        }

        /**
         * Single instance with code 562; no other subclass uses this number.
         */
        private FileSizeMismatchException() {
            super(562, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class FileStatusException extends HttpError {
        public static final int $stable = 0;
        public static final FileStatusException INSTANCE;

        static {
            FileStatusException fileStatusException = null;
            try {
                fileStatusException = new FileStatusException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = fileStatusException;
        }

        /**
         * Sole instance, reporting code 409 through getCode.
         */
        private FileStatusException() {
            super(409, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class HttpNotFoundException extends HttpError {
        public static final int $stable = 0;
        public static final HttpNotFoundException INSTANCE;

        static {
            HttpNotFoundException httpNotFoundException = null;
            try {
                httpNotFoundException = new HttpNotFoundException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = httpNotFoundException;
        }

        /**
         * 404 matches the standard HTTP Not Found status; INSTANCE is the only object.
         */
        private HttpNotFoundException() {
            super(404, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class InternalServerErrorException extends HttpError {
        public static final int $stable = 0;
        public static final InternalServerErrorException INSTANCE;

        static {
            InternalServerErrorException internalServerErrorException = null;
            try {
                internalServerErrorException = new InternalServerErrorException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = internalServerErrorException;
        }

        /**
         * 500 matches the standard HTTP Internal Server Error status; reused through INSTANCE.
         */
        private InternalServerErrorException() {
            super(500, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class InvalidRequestException extends HttpError {
        public static final int $stable = 0;
        public static final InvalidRequestException INSTANCE;

        static {
            InvalidRequestException invalidRequestException = null;
            try {
                invalidRequestException = new InvalidRequestException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = invalidRequestException;
        }

        /**
         * 400 matches the standard HTTP Bad Request status; reused through INSTANCE.
         */
        private InvalidRequestException() {
            super(400, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class InvalidRevisionException extends HttpError {
        public static final int $stable = 0;
        public static final InvalidRevisionException INSTANCE;

        static {
            InvalidRevisionException invalidRevisionException = null;
            try {
                invalidRevisionException = new InvalidRevisionException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = invalidRevisionException;
        }

        /**
         * Sole instance, reporting code 417.
         */
        private InvalidRevisionException() {
            super(417, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class MoveTargetException extends HttpError {
        public static final int $stable = 0;
        public static final MoveTargetException INSTANCE;

        static {
            MoveTargetException moveTargetException = null;
            try {
                moveTargetException = new MoveTargetException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = moveTargetException;
        }

        /**
         * Sole instance, reporting code 410.
         */
        private MoveTargetException() {
            super(410, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class OverTagLimitCountException extends HttpError {
        public static final int $stable = 0;
        public static final OverTagLimitCountException INSTANCE;

        static {
            OverTagLimitCountException overTagLimitCountException = null;
            try {
                overTagLimitCountException = new OverTagLimitCountException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = overTagLimitCountException;
        }

        /**
         * Sole instance, reporting code 598.
         */
        private OverTagLimitCountException() {
            super(598, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class ServiceNotAvailableException extends HttpError {
        public static final int $stable = 0;
        public static final ServiceNotAvailableException INSTANCE;

        static {
            ServiceNotAvailableException serviceNotAvailableException = null;
            try {
                serviceNotAvailableException = new ServiceNotAvailableException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = serviceNotAvailableException;
        }

        /**
         * Sole instance, reporting code 599.
         */
        private ServiceNotAvailableException() {
            super(599, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class SizeCheckException extends HttpError {
        public static final int $stable = 0;
        public static final SizeCheckException INSTANCE;

        static {
            SizeCheckException sizeCheckException = null;
            try {
                sizeCheckException = new SizeCheckException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = sizeCheckException;
        }

        /**
         * Sole instance, reporting code 411.
         */
        private SizeCheckException() {
            super(411, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class StorageCapacityOverException extends HttpError {
        public static final int $stable = 0;
        public static final StorageCapacityOverException INSTANCE;

        static {
            StorageCapacityOverException storageCapacityOverException = null;
            try {
                storageCapacityOverException = new StorageCapacityOverException();
            } catch (HttpErrorInitException e) {
            }
            INSTANCE = storageCapacityOverException;
        }

        /**
         * Sole instance, reporting code 413.
         */
        private StorageCapacityOverException() {
            super(413, null);
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class UndefinedErrorCodeException extends HttpError {
        public static final int $stable = 0;

        /**
         * Public and uncached, so each call makes a fresh exception with its own stack trace.
         * There is no INSTANCE, and any int is accepted unchecked, including 0, negatives, or a
         * number one of the singletons already uses.
         */
        public UndefinedErrorCodeException(int i) {
            super(i, null);
        }
    }
}
