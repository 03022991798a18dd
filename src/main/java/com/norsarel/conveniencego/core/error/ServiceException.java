/*
 * Unchecked exception for failed service calls that carries an ErrorCode beside the usual message
 * and cause; the constructors that take no code fall back to SERVICE_ERROR.
 */
package com.norsarel.conveniencego.core.error;

/**
 * Failure of a call to a ConvenienceGo service. Without an explicit code it carries SERVICE_ERROR.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in a constructor; it is null only when a caller passes null explicitly.
     */
    private final ErrorCode errorCode;

    public ServiceException(String message) {
        this(message, ErrorCode.SERVICE_ERROR);
    }

    public ServiceException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ServiceException(Throwable cause, ErrorCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ErrorCode.SERVICE_ERROR;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
