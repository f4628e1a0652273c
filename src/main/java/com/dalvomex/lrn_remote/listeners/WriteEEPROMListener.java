/*
 * Callback interface with one method that takes an int argument.
 */
package com.dalvomex.lrn_remote.listeners;

public interface WriteEEPROMListener {
    void onWriteEEPROM(int what);
}
