package com.ea.nimble;

/**
 * A failure reported by a component: its code and a message.
 */
public class Error extends Exception {
    public enum Code {
        INVALID_ARGUMENT,
        SYSTEM_UNEXPECTED,
        NOT_AVAILABLE,
        UNSUPPORTED
    }

    private final Code code;

    public Error(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Error " + code + ": " + getMessage();
    }
}
