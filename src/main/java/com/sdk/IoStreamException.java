package com.sdk;

/**
 * Checked exception of the IoStream layer, carrying a numeric reason.
 */
public class IoStreamException extends Exception {
    public int reason;

    public IoStreamException(int reason) {
        this.reason = reason;
    }
}
