/*
 * Checked exception with a no-argument constructor and one passing a message to Exception.
 */
package com.dalvomex.lrn_remote.exceptions;

public class ConfigurationRegsException extends Exception {

    public ConfigurationRegsException() {}

    public ConfigurationRegsException(String message)
    {
        super(message);
    }
}
