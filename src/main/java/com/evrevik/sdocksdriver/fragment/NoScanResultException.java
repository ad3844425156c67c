/*
 * Checked exception with no members of its own; its four constructors pass an optional message and
 * cause straight to Exception.
 */
package com.evrevik.sdocksdriver.fragment;

public class NoScanResultException extends Exception {
    public NoScanResultException() {

    }
    public NoScanResultException(String message) {
        super(message);
    }

    public NoScanResultException(Throwable cause) {
        super(cause);
    }
    public NoScanResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
