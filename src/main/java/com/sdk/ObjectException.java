package com.sdk;

/**
 * Checked exception thrown when an object read from the device is not of the expected kind; the
 * thrower sets the numeric reason.
 */
public class ObjectException extends Exception {
    public int reason;
}
