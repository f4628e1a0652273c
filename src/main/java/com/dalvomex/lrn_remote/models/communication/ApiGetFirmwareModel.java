package com.dalvomex.lrn_remote.models.communication;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these fields by their JSON names. A field missing from the reply keeps 0 or null.
 */
public class ApiGetFirmwareModel {

    /**
     * 1 when a firmware image is attached.
     */
    @SerializedName("flag")
    private int flag;

    /**
     * Such as "1.2.3b4".
     */
    @SerializedName("version")
    private String version;

    /**
     * The firmware image in Base64.
     */
    @SerializedName("firmware")
    private String firmware;

    public int getFlag() {
        return flag;
    }

    public String getVersion() {
        return version;
    }

    public String getFirmware() {
        return firmware;
    }
}
