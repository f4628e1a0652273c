/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class StaticLockBitsException extends Exception {

    public StaticLockBitsException() {}

    public StaticLockBitsException(String message)
    {
        super(message);
    }
}
