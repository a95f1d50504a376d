package com.snappydb;

/** Stand-in for SnappyDB's exception (see DB): any failure of the store. */
public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(Throwable cause) {
        super(cause);
    }
}
