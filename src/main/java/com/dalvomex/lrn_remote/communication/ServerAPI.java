/*
 * Retrofit description of the server's HTTP GET endpoints; each method returns a Call that the
 * caller must execute or enqueue. Path placeholders are filled from the @Path arguments, so
 * getCode requests /web/getCode/<nodeEUI>/<nodeAuthKey> and getFirmware requests
 * /web/getFirmware/<nodeEUI>/<currentVersion>.
 */
package com.dalvomex.lrn_remote.communication;

import com.dalvomex.lrn_remote.models.communication.ApiGetCodeResponseModel;
import com.dalvomex.lrn_remote.models.communication.ApiGetFirmwareResponseModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ServerAPI
{
    @GET("/test.php")
    public Call<String> getTestPhp();

    @GET("/web/getCode/{nodeEUI}/{nodeAuthKey}")
    public Call<ApiGetCodeResponseModel> getCode(@Path("nodeEUI") String nodeEUI, @Path("nodeAuthKey") String nodeAuthKey);

    @GET("/web/getFirmware/{nodeEUI}/{currentVersion}")
    public Call<ApiGetFirmwareResponseModel> getFirmware(@Path("nodeEUI") String nodeEUI, @Path("currentVersion") String currentVersion);
}
