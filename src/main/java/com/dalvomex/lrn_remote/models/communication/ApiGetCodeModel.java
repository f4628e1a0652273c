/*
 * Gson model of the getCode payload: a string result code plus nfcPassword and configKey, with
 * constants for the codes that DeviceCommunicationInfo checks.
 */
package com.dalvomex.lrn_remote.models.communication;

import com.google.gson.annotations.SerializedName;

public class ApiGetCodeModel {

    @SerializedName("code")
    private String code;

    @SerializedName("nfcPassword")
    private String nfcPassword;

    @SerializedName("configKey")
    private String configKey;

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NODE_NOT_EXIST = 1;
    public static final int CODE_AUTH_KEY_DISABLED = 2;

    /**
     * Integer.parseInt throws NumberFormatException if code is null or not a decimal integer; for
     * example, "2" gives 2, which equals CODE_AUTH_KEY_DISABLED.
     */
    public int getCodeInt() {
        return Integer.parseInt(code);
    }

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public String getNfcPassword() {
        return nfcPassword;
    }
    public void setNfcPassword(String value) {
        this.nfcPassword = value;
    }

    public String getConfigKey() {
        return configKey;
    }
    public void setConfigKey(String value) {
        this.configKey = value;
    }
}
