/*
 * Gson wrapper that maps the JSON "response" object onto an ApiGetCodeModel, which
 * DeviceCommunicationInfo reads through getResponse.
 */
package com.dalvomex.lrn_remote.models.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiGetCodeResponseModel {

    @SerializedName("response")
    @Expose
    private ApiGetCodeModel response;

    public ApiGetCodeModel getResponse() {
        return response;
    }

    public void setResponse(ApiGetCodeModel response) {
        this.response = response;
    }
}
