/*
 * Gson wrapper that maps the JSON "response" object onto an ApiGetFirmwareModel and exposes it
 * through a getter and a setter.
 */
package com.dalvomex.lrn_remote.models.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiGetFirmwareResponseModel {
    @SerializedName("response")
    @Expose
    private ApiGetFirmwareModel response;

    public ApiGetFirmwareModel getResponse() {
        return response;
    }

    public void setResponse(ApiGetFirmwareModel response) {
        this.response = response;
    }
}
