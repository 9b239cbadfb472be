package com.sdk;

/**
 * Checked exception thrown when a device is not discovered; the thrower sets the numeric reason.
 */
public class DiscoveryException extends Exception {
    public int reason;
}
