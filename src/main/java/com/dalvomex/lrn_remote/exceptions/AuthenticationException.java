/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class AuthenticationException extends Exception {

    public AuthenticationException() {}

    public AuthenticationException(String message)
    {
        super(message);
    }
}
