package com.sdk;

/**
 * Checked exception thrown when a command gets an unexpected or unverified response. Command sets
 * the failed command and the response pattern it expected.
 */
public class CommandErrorException extends Exception {
    public Command command;
    public String expectedResponse;
}
