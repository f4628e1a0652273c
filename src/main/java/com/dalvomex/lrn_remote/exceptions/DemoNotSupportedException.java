/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class DemoNotSupportedException extends Exception {

    public DemoNotSupportedException() {}

    public DemoNotSupportedException(String message)
    {
        super(message);
    }
}
