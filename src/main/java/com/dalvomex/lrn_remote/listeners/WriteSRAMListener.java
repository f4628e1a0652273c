/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.dalvomex.lrn_remote.listeners;

public interface WriteSRAMListener {
    void onWriteSRAM();
}
