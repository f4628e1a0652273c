/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class CC_differException extends Exception {
    public CC_differException() {}

    public CC_differException(String message) {
        super(message);
    }
}
