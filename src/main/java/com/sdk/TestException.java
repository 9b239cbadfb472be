package com.sdk;

/**
 * Exception carrying an integer reason that callers may set and read.
 */
public class TestException extends Exception {
    public int reason;
}
