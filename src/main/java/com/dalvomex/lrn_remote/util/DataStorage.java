package com.dalvomex.lrn_remote.util;

/**
 * Values the app shares between its screens.
 */
public class DataStorage {
    /**
     * The NFC protocol version this app speaks. A node whose firmware lacks the protocol version
     * command counts as version 1.
     */
    public static int appProtocolVersion = 1;

    public static String firmwareFile = "firmware.bin";

    /**
     * Compares version a with version b: -1 when a is newer, 1 when b is newer, 0 when they are
     * equal.
     */
    public static int compareVersion(int majorA, int minorA, int revA, int betaA, int majorB, int minorB, int revB, int betaB) {
        // Fields are compared from major down to beta, and the first difference decides. For
        // example, 1.2.3b0 against 1.2.4b0 gives 1, and a higher beta number counts as newer.
        int[] a = {majorA, minorA, revA, betaA};
        int[] b = {majorB, minorB, revB, betaB};
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return (a[i] > b[i]) ? -1 : 1;
            }
        }
        return 0;
    }
}
