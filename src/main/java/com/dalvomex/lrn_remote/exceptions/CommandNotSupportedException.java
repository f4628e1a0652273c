/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class CommandNotSupportedException extends Exception {

    public CommandNotSupportedException() {}

    public CommandNotSupportedException(String message)
    {
        super(message);
    }
}
