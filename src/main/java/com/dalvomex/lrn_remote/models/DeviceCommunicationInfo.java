/*
 * Process-wide singleton holding the keys needed to talk to one device: devEUI, an NFC password, a
 * config key and two server flags. Keys come from a blocking Retrofit getCode call, made either by
 * QR code key or by NFC key. The response goes to setNfcCommunicationKeys, which stores the keys
 * and clears both flags only on a success code and otherwise wipes the keys. canCommunicate is
 * true only when all three strings are non-empty and both flags are false. Because the fetch
 * methods use Call.execute(), they block the calling thread until the server answers or the
 * request fails.
 */
package com.dalvomex.lrn_remote.models;

import android.util.Log;

import com.dalvomex.lrn_remote.communication.RetrofitClient;
import com.dalvomex.lrn_remote.communication.ServerAPI;
import com.dalvomex.lrn_remote.models.communication.ApiGetCodeModel;
import com.dalvomex.lrn_remote.models.communication.ApiGetCodeResponseModel;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DeviceCommunicationInfo {

    /**
     * Created lazily in getInstance, which is synchronized so that concurrent first calls create
     * only one instance.
     */
    private static DeviceCommunicationInfo instance;
    public String devEUI;
    public String url;
    public String configKey;
    public String nfcPassword;
    public boolean serverNfcDisabled;
    public boolean serverUnknownDevice;

    /**
     * Records which lookup supplied the current keys: RETRIEVED_BY_NONE (0), RETRIEVED_BY_NFC_KEY
     * (1) or RETRIEVED_BY_QR_CODE_KEY (2).
     */
    private int retrievedBy;
    public static int RETRIEVED_BY_NONE = 0;
    public static int RETRIEVED_BY_QR_CODE_KEY = 2;
    public static int RETRIEVED_BY_NFC_KEY = 1;
    /**
     * Null until setNfcProtocolVersion records a version for the stored devEUI;
     * clearCommunicationKeys resets it to null.
     */
    public Integer nfcProtocolVersion = null;

    public final static String TAG = "DeviceCommunicationInfo";

    public static synchronized DeviceCommunicationInfo getInstance() {
        if (instance == null) {
            instance = new DeviceCommunicationInfo();
        }
        return instance;
    }

    /**
     * Starts with empty keys and both server flags set, so canCommunicate returns false until a
     * key fetch succeeds.
     */
    private DeviceCommunicationInfo()
    {
        this.devEUI = "";
        this.nfcPassword = "";
        this.configKey = "";
        this.retrievedBy = RETRIEVED_BY_NONE;
        this.nfcProtocolVersion = null;
        this.url = null;
        setServerNfcDisabled();
        setServerUnknownDevice();
    }

    public void setDevEUI(String newDevEUI) {this.devEUI = newDevEUI;}


    /**
     * The version is kept only when newDevEUI equals the stored devEUI; on a mismatch, clearAll
     * wipes the keys, flags and url. For example, right after construction devEUI is empty, so a
     * call with any non-empty EUI clears everything and the version stays null.
     */
    public void setNfcProtocolVersion(String newDevEUI, int version) {
        if (this.devEUI.equals(newDevEUI)) {
            this.nfcProtocolVersion = version;
        } else {clearAll();}
    }

    /**
     * A null devEUI or model is treated as an unknown device. On CODE_SUCCESS the keys and
     * retrievedBy are stored and both flags are cleared. Any other code first wipes the keys,
     * which sets both flags, and then reassigns each flag by comparing with its code. For example,
     * code 2 leaves serverNfcDisabled true and serverUnknownDevice false, while code 5 leaves both
     * false with the keys still empty.
     */
    public boolean setNfcCommunicationKeys(String newDevEUI, ApiGetCodeModel model, int byKey) {
        if (newDevEUI == null || model == null) {
            clearCommunicationKeys();
            setServerUnknownDevice();
            return false;
        }
        int code = model.getCodeInt();
        if (code == ApiGetCodeModel.CODE_SUCCESS) {
            this.devEUI = newDevEUI;
            this.nfcPassword = model.getNfcPassword();
            this.configKey = model.getConfigKey();
            this.retrievedBy = byKey;
            clearServerUnknownDevice();
            clearServerNfcDisabled();
            return true;
        }
        clearCommunicationKeys();
        this.serverNfcDisabled = model.getCodeInt() == ApiGetCodeModel.CODE_AUTH_KEY_DISABLED;
        this.serverUnknownDevice = model.getCodeInt() == ApiGetCodeModel.CODE_NODE_NOT_EXIST;
        return false;
    }

    /**
     * Resets the keys, retrievedBy and the protocol version, and sets both server flags; url is
     * left as is, and clearAll resets it as well.
     */
    public void clearCommunicationKeys() {
        this.devEUI = "";
        this.nfcPassword = "";
        this.configKey = "";
        this.retrievedBy = RETRIEVED_BY_NONE;
        this.nfcProtocolVersion = null;
        setServerNfcDisabled();
        setServerUnknownDevice();

    }

    public void clearAll() {
        clearCommunicationKeys();
        this.url = null;
    }

    /**
     * An empty string means the key is missing; any missing key, or either server flag being set,
     * makes this return false.
     */
    public boolean canCommunicate() { return !this.devEUI.equals("")
            && !this.nfcPassword.equals("")
            && !this.configKey.equals("")
            && !this.serverNfcDisabled
            && !this.serverUnknownDevice;}

    public int getRetrievedBy() {
        return this.retrievedBy;
    }

    public Integer getNfcProtocolVersion() {
        return this.nfcProtocolVersion;
    }

    public String getDevEUI() {
        return this.devEUI;
    }

    public String getNfcPassword() {
        return this.nfcPassword;
    }

    public String getConfigKey() {
        return this.configKey;
    }

    public boolean getServerUnknownDevice() { return this.serverUnknownDevice; }

    private void setServerUnknownDevice() {
        this.serverUnknownDevice = true;}

    private void clearServerUnknownDevice() {
        this.serverUnknownDevice = false;
    }

    public boolean getServerNfcDisabled() { return this.serverNfcDisabled; }

    private void setServerNfcDisabled() {
        this.serverNfcDisabled = true;}

    private void clearServerNfcDisabled() {
        this.serverNfcDisabled = false;}

    /**
     * Always sends the request, passing URI to getCode as the device identifier; on success the
     * same URI is stored as devEUI. A non-success HTTP status or an IOException falls through to
     * clearing the keys and returning false.
     */
    public boolean getKeyFromServerByQRCodeKey(String URI, String qrCodeKey) {
        final String BASE_URL = "https://app.demo.iot.example";
        Retrofit retrofit = RetrofitClient.getClient(BASE_URL, null);
        ServerAPI api = retrofit.create(ServerAPI.class);
        Call<ApiGetCodeResponseModel> api_call = api.getCode(URI, qrCodeKey);
        try {
            Response<ApiGetCodeResponseModel> response = api_call.execute();
            if (response.isSuccessful()) {
                ApiGetCodeModel model = response.body().getResponse();
                return DeviceCommunicationInfo.getInstance().setNfcCommunicationKeys(URI, model, RETRIEVED_BY_QR_CODE_KEY);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        clearCommunicationKeys();
        return false;
    }

    /**
     * Returns true without any request when deviceEUI equals the stored devEUI. Otherwise it works
     * like the QR path but records RETRIEVED_BY_NFC_KEY. A null nfcKey is replaced by a fixed
     * default before the request is sent.
     */
    public boolean getKeyFromServerByNFCKey(String deviceEUI, String nfcKey) {
        final String BASE_URL = "https://app.demo.iot.example";
        if (nfcKey == null) { nfcKey = "ABCDEF";}
        if (!this.devEUI.equals(deviceEUI)) {
            Log.i(TAG, "No keys available send request to server");
            try {
                Retrofit retrofit = RetrofitClient.getClient(BASE_URL, null);
                ServerAPI api = retrofit.create(ServerAPI.class);
                Call<ApiGetCodeResponseModel> api_call = api.getCode(deviceEUI, nfcKey);
                Response<ApiGetCodeResponseModel> response = api_call.execute();
                if (response.isSuccessful()) {
                    ApiGetCodeModel model = response.body().getResponse();
                    return setNfcCommunicationKeys(deviceEUI, model, RETRIEVED_BY_NFC_KEY);
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            clearCommunicationKeys();
            return false;
        }
        return true;
    }

}
