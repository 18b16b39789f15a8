package com.galdalix.activation.model;

/**
 * Unchecked exception of the activation and preferences code (encryption, serialization,
 * trial bookkeeping).
 */
public class AException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AException(String message) {
        super(message);
    }

    public AException(Throwable cause) {
        super(cause);
    }
}
