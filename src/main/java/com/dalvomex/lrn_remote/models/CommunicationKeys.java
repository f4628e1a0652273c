/*
 * Plain holder of public mutable fields for devEUI, an NFC password and a config key; the strings
 * start empty and nfcDisabled starts true.
 */
package com.dalvomex.lrn_remote.models;

public class CommunicationKeys {
    public static int QR_CODE_KEY = 1;
    public static int NFC_KEY = 1;
    public static int RETRIEVED_BY_NONE = 0;
    public boolean nfcDisabled = true;
    public boolean unknownDevice;
    public String devEUI = "";
    public String nfcPassword = "";
    public String configKey = "";
    public int retrievedBy;
    public CommunicationKeys() {}
};
