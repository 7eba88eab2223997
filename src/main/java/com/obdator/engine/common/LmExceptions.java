/*
 * Groups the licence manager's exceptions: a checked base carrying a FailureType, checked
 * subclasses for each way activation fails, and two unchecked ones. Callers can catch
 * WRLicenseManagerException for every activation failure, or WRLicenseManagerNetworkError to cover
 * both network cases, since NotConnected extends it.
 */
package com.obdator.engine.common;

/**
 * Exceptions of the licence manager.
 */
public final class LmExceptions {

    private LmExceptions() {
    }

    /** Base of every checked licence failure */
    public static class WRLicenseManagerException extends Exception {

        /** Failure reported by the licence check service, by its result code */
        public enum FailureType {
            Unknown, ServiceError;

            /**
             * Any positive code maps to ServiceError; zero and negatives map to Unknown. Example:
             * 3 gives ServiceError, -1 gives Unknown.
             */
            public static FailureType fromCode(int code) {
                return code > 0 ? ServiceError : Unknown;
            }
        }

        /**
         * Set to Unknown by every constructor that takes no type.
         */
        private final FailureType failureType;

        public WRLicenseManagerException(String msg) { this(msg, FailureType.Unknown); }
        public WRLicenseManagerException(String msg, FailureType failureType) { super(msg); this.failureType = failureType; }
        /**
         * The message becomes the cause's toString(), and the type is always Unknown.
         */
        public WRLicenseManagerException(Throwable cause) { super(cause); this.failureType = FailureType.Unknown; }

        public FailureType getFailureType() { return failureType; }
    }

    public static class WRLicenseManagerInvalidParameters extends WRLicenseManagerException {
        public WRLicenseManagerInvalidParameters(String msg) { super(msg); }
    }

    public static class WRLicenseManagerInvalidKeycode extends WRLicenseManagerException {
        public WRLicenseManagerInvalidKeycode(String msg) { super(msg); }
        public WRLicenseManagerInvalidKeycode(Throwable cause) { super(cause); }
    }

    public static class WRLicenseManagerDisabledKeycode extends WRLicenseManagerException {
        public WRLicenseManagerDisabledKeycode(String msg) { super(msg); }
    }

    public static class WRLicenseManagerNetworkError extends WRLicenseManagerException {
        public WRLicenseManagerNetworkError(Throwable cause) { super(cause); }
    }

    public static class WRLicenseManagerNetworkNotConnected extends WRLicenseManagerNetworkError {
        public WRLicenseManagerNetworkNotConnected(Throwable cause) { super(cause); }
    }

    public static class WRLicenseManagerLicenseCheckAuthFailure extends WRLicenseManagerException {
        public WRLicenseManagerLicenseCheckAuthFailure(Throwable cause) { super(cause); }
    }

    public static class WRLicenseManagerLicenseCheckResultFailure extends WRLicenseManagerException {
        /**
         * The only subclass that carries a failure type given by the caller, such as one from
         * FailureType.fromCode.
         */
        public WRLicenseManagerLicenseCheckResultFailure(String msg, FailureType failureType) { super(msg, failureType); }
    }

    public static class WRLicenseManagerUnexpectedError extends WRLicenseManagerException {
        public WRLicenseManagerUnexpectedError(String msg) { super(msg); }
        public WRLicenseManagerUnexpectedError(Throwable cause) { super(cause); }
    }

    /** Thrown by checkLicenseValid when the stored licence is disabled */
    public static class WRLicenseManagerKeycodeDisabled extends RuntimeException {
        /**
         * Unchecked, unlike the activation exceptions, so code can throw it without declaring it.
         */
        public WRLicenseManagerKeycodeDisabled(String msg) { super(msg); }
    }

    /** Thrown by checkLicenseValid when no valid licence was initialised */
    public static class WRLicenseManagerEngineNotActivated extends RuntimeException {
        /**
         * Also unchecked; callers must catch it by name if they want to handle it.
         */
        public WRLicenseManagerEngineNotActivated(String msg) { super(msg); }
    }
}
