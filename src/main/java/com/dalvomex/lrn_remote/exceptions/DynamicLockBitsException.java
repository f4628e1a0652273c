/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class DynamicLockBitsException extends Exception {

    public DynamicLockBitsException() {}

    public DynamicLockBitsException(String message)
    {
        super(message);
    }
}
