/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class NotPlusTagException extends Exception {

    public NotPlusTagException() {}

    public NotPlusTagException(String message)
    {
        super(message);
    }
}
