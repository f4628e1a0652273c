/*
 * Pushes one batch configuration onto a series of NFC devices, one tag at a time, and logs each
 * update to a local database. While online, it enables foreground dispatch for NfcA tags and shows
 * a pulsing search indicator; each discovered tag is handled on a new worker thread. That thread
 * opens an NfcHandler and fetches keys and a password from the server into the
 * DeviceCommunicationInfo instance. It then checks the protocol version, reads device info and
 * settings, overlays the configuration, writes the settings back and records the result. Outcomes
 * are shown through one status method that posts to the UI thread, and a main-thread poller
 * returns the screen to searching once the tag is removed.
 */
package com.dalvomex.lrn_remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.lrn_remote.communication.AppStatus;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;
import com.dalvomex.lrn_remote.models.DeviceCommunicationInfo;
import com.dalvomex.lrn_remote.models.communication.ApiGetCodeModel;
import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;
import com.dalvomex.lrn_remote.util.DataStorage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Expects its configuration in the INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION extra; every device
 * updated during one instance of this screen is logged under the same batch id.
 */
public class BatchUpdateActivity extends AppCompatActivity {
    private static final String TAG = "BatchUpdateActivity";

    /**
     * Intent extra key under which callers pass a serialized BatchUpdateConfiguration.
     */
    public static final String INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION = "INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION";

    TextView nfcStatus = null;
    private NfcAdapter nfcAdapter = null;
    LinearLayout batchUpdateNoNetworkView = null;
    ImageView batchUpdateSucceeded = null;
    TextView nfcSucceededMsgTextView = null;
    ImageView nfcSearchIndication = null;
    TextView waitingForDeviceTextView = null;
    Animation zoomIn = null;
    Animation zoomOut = null;
    AnimationSet animSet = null;
    Button batchUpdateStartBtn = null;

    /**
     * Computed once in onCreate, so all tags scanned while this instance lives are grouped into
     * one batch.
     */
    private Integer batchId = null;
    /**
     * Last tag delivered by any discovery intent; written from worker threads and exposed through
     * getTag.
     */
    private Tag tag = null;
    /**
     * Instance obtained from getInstance and also used by DetermineKeys; the keys, password, URL
     * and protocol version read here are whatever the latest lookup or scan stored in it.
     */
    private DeviceCommunicationInfo deviceCommunicationInfo = DeviceCommunicationInfo.getInstance();
    /**
     * Used by saveSettingsUpdateToDB to insert one log row per device whose settings write was
     * confirmed.
     */
    DeviceSettingsLogDbAdapter deviceSettingsLogDbAdapter = new DeviceSettingsLogDbAdapter(this);
    /**
     * Set by determineAesKeys from the tag's NDEF data and cleared after a confirmed settings
     * write.
     */
    NfcHandler.NdefInfo ndefInfo = null;
    /**
     * Device info from the latest GetInfo exchange; saveSettingsUpdateToDB reads serial, DevEUI
     * and firmware version from it, so it must be set before that call.
     */
    NfcHandler.Info deviceInfoResult = null;

    /**
     * Filled by setNfcForeground together with filters and techLists, and handed to
     * enableForegroundDispatch.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] filters;
    private String[][] techLists;

    /**
     * Handler for the currently presented tag; replaced on every discovery intent, closing the
     * previous one first if it is still connected.
     */
    NfcHandler nfcHandler = null;

    /**
     * Created during construction on the main thread, so runnables posted to it, such as the
     * connection poller, run on the main thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_update);

        // Next batch id is one past the highest stored; for example, if the log's last batch id is
        // 4, every entry written by this screen uses 5.
        batchId = new DeviceSettingsLogDbAdapter(this).getLastBatchId().intValue() + 1;

        nfcSucceededMsgTextView = findViewById(R.id.batchUpdateSucceededMsg);
        waitingForDeviceTextView = findViewById(R.id.batchUpdateWaitingForDevice);
        nfcSearchIndication = findViewById(R.id.batchUpdateSearchIndication);
        // Stays hidden until startBatchUpdate switches to the searching state.
        nfcSearchIndication.setVisibility(View.INVISIBLE);
        batchUpdateSucceeded = findViewById(R.id.batchUpdateSucceeded);
        batchUpdateNoNetworkView = findViewById(R.id.batchUpdateNoNetworkView);
        batchUpdateStartBtn = findViewById(R.id.batchUpdateStartBtn);

        // Stays null when the extra is missing, in which case prepareSettings writes the device's
        // own settings back unchanged.
        batchUpdateConfig = (BatchUpdateConfiguration) getIntent().getSerializableExtra(INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION);
        setListeners();
    }

    private void setListeners() {
        batchUpdateStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBatchUpdate();
            }
        });
    }

    /**
     * Starts the flow every time the screen returns to the foreground, which re-enables the
     * foreground dispatch that onPause turned off.
     */
    @Override
    public void onResume() {
        super.onResume();
        startBatchUpdate();
    }

    /**
     * Requires a network connection because key lookup goes through the server; offline it only
     * shows the network view and leaves NFC dispatch off. Also bound to the start button, so the
     * user can retry after reconnecting.
     */
    private void startBatchUpdate() {
        if (AppStatus.getInstance(this).isOnline()) {
            nfcStatus = findViewById(R.id.batchUpdateNFCStatus);
            // getDefaultAdapter returns null on devices without NFC; the NFC branch below is then
            // skipped while the indicator still shows searching.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            Log.e(TAG, "NFC enabled: " + (nfcAdapter != null && nfcAdapter.isEnabled()));

            // A fresh set and fresh animations are loaded on each call, and the listeners below
            // are attached to these new instances.
            animSet = new AnimationSet(true);
            // Load the animation
            zoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.xml.zoom_in);
            animSet.addAnimation(zoomIn);
            zoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.xml.zoom_out);
            animSet.addAnimation(zoomOut);

            changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_SEARCHING, "");

            if (nfcAdapter != null) { // if NFC is available
                // Must run first, since enableForegroundDispatch reads the pending intent, filters
                // and tech lists it fills. With dispatch on, tags arrive through onNewIntent; the
                // launch intent is also passed to handleIntent, which acts only on an NFC
                // discovery action.
                setNfcForeground();
                nfcAdapter.enableForegroundDispatch(this,
                        pendingIntent,
                        filters,
                        techLists);

                // process the captured intent
                handleIntent(getIntent());

                // zoomIn and zoomOut start each other when they end, giving a continuous pulse;
                // the loop stops once another state hides the indicator, because each listener
                // checks visibility before restarting.
                zoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (nfcSearchIndication.getVisibility() == View.VISIBLE) {
                            nfcSearchIndication.startAnimation(zoomOut);
                        }
                    }
                });

                zoomOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (nfcSearchIndication.getVisibility() == View.VISIBLE) {
                            nfcSearchIndication.startAnimation(zoomIn);
                        }
                    }
                });
            }
        } else { // no internet connection
            changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_CHECK_NETWORK, "");
        }
    }

    /**
     * Callable from any thread, since handleIntent's worker thread reports through it; view
     * changes are posted to the UI thread. Each state sets the visibility of every indicator view
     * so nothing from the previous state lingers. msg is visible only for OK and WARNING, where it
     * carries the failure code.
     */
    void changeStatusIndicationIcon(final StatusIndicationState statusIndicationState, final String msg) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                switch (statusIndicationState) {
                    case STATUS_INDICATION_OK:
                        nfcSearchIndication.clearAnimation();
                        nfcSearchIndication.clearAnimation();
                        nfcSearchIndication.setVisibility(View.INVISIBLE);
                        batchUpdateSucceeded.setImageResource(R.drawable.green_ok);
                        batchUpdateSucceeded.setVisibility(View.VISIBLE);
                        batchUpdateNoNetworkView.setVisibility(View.INVISIBLE);
                        waitingForDeviceTextView.setVisibility(View.INVISIBLE);
                        nfcSucceededMsgTextView.setText(msg);
                        nfcSucceededMsgTextView.setVisibility(View.VISIBLE);
                        break;
                    case STATUS_INDICATION_WARNING:
                        // Cancelling ends the running pulse; because the indicator is hidden right
                        // after, neither listener restarts the zoom loop.
                        if (nfcSearchIndication.getAnimation() != null) nfcSearchIndication.getAnimation().cancel();
                        nfcSearchIndication.clearAnimation();
                        nfcSearchIndication.clearAnimation();
                        nfcSearchIndication.setVisibility(View.INVISIBLE);
                        batchUpdateSucceeded.setImageResource(R.drawable.warning);
                        batchUpdateSucceeded.setVisibility(View.VISIBLE);
                        batchUpdateNoNetworkView.setVisibility(View.INVISIBLE);
                        waitingForDeviceTextView.setVisibility(View.INVISIBLE);
                        nfcSucceededMsgTextView.setText(msg);
                        nfcSucceededMsgTextView.setVisibility(View.VISIBLE);
                        break;
                    case STATUS_INDICATION_SEARCHING:
                        // Starting zoomIn kicks off the pulse loop whose listeners
                        // startBatchUpdate attached.
                        nfcSearchIndication.startAnimation(zoomIn);
                        nfcSearchIndication.setVisibility(View.VISIBLE);
                        batchUpdateSucceeded.setVisibility(View.INVISIBLE);
                        batchUpdateNoNetworkView.setVisibility(View.INVISIBLE);
                        waitingForDeviceTextView.setVisibility(View.VISIBLE);
                        nfcSucceededMsgTextView.setText(msg);
                        nfcSucceededMsgTextView.setVisibility(View.INVISIBLE);
                        break;
                    case STATUS_INDICATION_CHECK_NETWORK:
                        nfcSearchIndication.setVisibility(View.INVISIBLE);
                        batchUpdateSucceeded.setVisibility(View.INVISIBLE);
                        batchUpdateNoNetworkView.setVisibility(View.VISIBLE);
                        waitingForDeviceTextView.setVisibility(View.INVISIBLE);
                        nfcSucceededMsgTextView.setText(msg);
                        nfcSucceededMsgTextView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Foreground dispatch has to be turned off before the activity leaves the foreground; onResume
     * turns it on again through startBatchUpdate.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Because the pending intent uses FLAG_ACTIVITY_SINGLE_TOP, tag intents reach this running
     * instance here rather than creating a new one. handleIntent reads only the action and tag
     * extra of the intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        handleIntent(intent); // process the captured intent
    }

    /**
     * Runs all tag work on a new thread so NFC transfers and the blocking key lookup stay off the
     * UI thread. NDEF and TAG discovery only prepare the handler and keys; the update runs only
     * for TECH_DISCOVERED, the one action the foreground filter registers. Failure codes: 9
     * version request failed, 8 version mismatch or none stored, 1 info request failed, 2 empty
     * info, 3 settings request failed, 4 empty settings, 5 settings write failed, 6 device error
     * status, 7 database insert failed.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction(); // read the action of the captured intent

        new Thread (new Runnable() {
            public void run() {
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                    tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); // read NFC tag

                    // create NfcA handler for communication
                    if ((nfcHandler != null) && nfcHandler.isConnected()) { // For a new tag (NDEF_DISCOVERED may be called from different tags)
                        // Closes the old connection before a handler is opened for the newly
                        // presented tag.
                        nfcHandler.close();
                    }
                    nfcHandler = new NfcHandler(tag);

                    // determine keys for AES encryption (for authentication and for communication)
                    determineAesKeys();

                    Log.d(TAG, "ACTION_NDEF_DISCOVERED");
                } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) { // same as NDEF
                    tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                    // new TAG -> create NfcA handler for communication
                    if ((nfcHandler != null) && nfcHandler.isConnected()) {
                        nfcHandler.close();
                    }
                    nfcHandler = new NfcHandler(tag);

                    // determine keys for AES encryption (for authentication and for communication)
                    determineAesKeys();

                    Log.d(TAG, "ACTION_TAG_DISCOVERED");
                } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                    tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                    // new TAG -> create NfcA handler for communication
                    if ((nfcHandler != null) && nfcHandler.isConnected()) { // For a new tag (TECH_DISCOVERED may be called from different techniques)
                        nfcHandler.close();
                    }
                    nfcHandler = new NfcHandler(tag);

                    // determine keys for AES encryption (for authentication and for communication)
                    determineAesKeys();

                    Log.d(TAG, "ACTION_TECH_DISCOVERED");

                    // get protocol version
                    if (nfcHandler.requestProtocolVersion()) {
                        NfcHandler.ProtocolVersionResult getProtocolVersionResult = nfcHandler.getProtocolVersionResponse();
                        if (getProtocolVersionResult != null) {
                            // Stores the version under the DevEUI the shared instance currently
                            // holds.
                            deviceCommunicationInfo.setNfcProtocolVersion(
                                    deviceCommunicationInfo.getDevEUI(),
                                    getProtocolVersionResult.protocolVersion);
                        } else { // no response
                            // After an empty answer the version check below uses whatever version
                            // the shared instance already holds.
                            showToast("No response from device", Toast.LENGTH_SHORT);
                        }

                        // only continue if app protocol version matches device protocol version
                        if ((deviceCommunicationInfo.getNfcProtocolVersion() != null) && (deviceCommunicationInfo.getNfcProtocolVersion().intValue() == DataStorage.appProtocolVersion)) {
                            // get device info
                            if (nfcHandler.requestGetInfo()) {
                                // store device info in variable
                                deviceInfoResult = nfcHandler.getGetInfoResponse();
                                if (deviceInfoResult == null) {
                                    changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(2)");
                                } else {
                                    // get the devices settings
                                    if (nfcHandler.requestGetSettings()) {
                                        // get response
                                        NfcHandler.Settings settings = nfcHandler.getGetSettingsResponse();
                                        if (settings == null) { // no response
                                            showToast("Reading settings failed", Toast.LENGTH_SHORT);
                                            Log.i(TAG, "Read response settings failed");
                                            changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(4)");
                                        } else { // read settings succeeded
                                            Log.i(TAG, "Reading settings succeeded");
                                            showToast("Settings read!", Toast.LENGTH_SHORT);

                                            // prepareSettings edits the settings object in place
                                            // and returns it, so the object later passed to
                                            // saveSettingsUpdateToDB holds the configured values
                                            // that were written, not the values read.
                                            if (nfcHandler.requestSetSettings(prepareSettings(settings))) {
                                                // save if settings are correctly updated
                                                int errorCode = nfcHandler.getStatusResponse();
                                                // Status 0 is the only success; any other value is
                                                // reported as failure code 6.
                                                if (errorCode == 0) { // device responded with ok
                                                    showToast("Settings updated!", Toast.LENGTH_SHORT);
                                                    Log.i(TAG, "Reading set settings response succeeded");
                                                    // A row is written only after the device confirmed
                                                    // the write, so the log lists confirmed updates
                                                    // only.
                                                    if (saveSettingsUpdateToDB(settings)) { // store settings to database too for status feedback
                                                        Log.i(TAG, "Device settings saved to DB");
                                                        changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_OK, "");
                                                    } else { // database save failed
                                                        showToast("Couldn't store to batch update list, Please try again!", Toast.LENGTH_SHORT);
                                                        Log.e(TAG, "Database save failed.");
                                                        changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(7)");
                                                    }

                                                    // Cleared after a confirmed update; determineAesKeys
                                                    // reads it afresh for the next tag.
                                                    ndefInfo = null;
                                                } else { // device responded with error
                                                    showToast("Update settings failed", Toast.LENGTH_SHORT);
                                                    Log.i(TAG, "Read set settings response failed");
                                                    changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(6)");
                                                }
                                            } else { // set settings failed
                                                showToast("Saving settings failed", Toast.LENGTH_SHORT);
                                                Log.i(TAG, "Writing settings failed");
                                                changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(5)");
                                            }
                                        }
                                    } else { // read settings failed
                                        showToast("Reading settings failed", Toast.LENGTH_SHORT);
                                        Log.i(TAG, "Reading settings failed");
                                        changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(3)");
                                    }
                                }
                            } else { // no response
                                changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(1)");
                            }
                        } else { // app and device protocol version don't match
                            changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(8)");
                        }
                    } else { // reading protocol version failed
                        changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_WARNING, "Batch update failed(9)");
                    }

                    // poll the NFC connection and return to "searching" state once the tag is gone
                    Runnable statusPoller = new Runnable() {
                        @Override
                        public void run() {
                            // Reposts itself every 500 ms while the tag stays connected; once the
                            // connection is gone it switches back to searching so the next device
                            // can be presented.
                            if (nfcHandler.isConnected()) {
                                Log.e(TAG, "NFC isConnected: " + nfcHandler.isConnected() + " | Next check within 500ms");
                                handler.postDelayed(this, 500); // check every 500ms if NFC is connected
                            } else {
                                changeStatusIndicationIcon(StatusIndicationState.STATUS_INDICATION_SEARCHING, "");
                            }
                        }
                    };
                    // Posted after every outcome of the sequence above, success or failure.
                    handler.post(statusPoller);
                }
            }
        }).start();
    }

    /**
     * Toasts must be shown from the UI thread, so calls from the worker thread are posted there.
     */
    private void showToast(final String message, final int duration) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BatchUpdateActivity.this, message, duration).show();
            }});

    }

    /**
     * Builds one log row from the written settings plus the latest GetInfo result, and reports
     * success only when the insert yields a row id above 0.
     */
    private boolean saveSettingsUpdateToDB(NfcHandler.Settings settings) {
        DeviceSettingsLogDbAdapter.DeviceSettingsLogModel deviceSettingsLogModel = new DeviceSettingsLogDbAdapter.DeviceSettingsLogModel(settings);

        deviceSettingsLogModel.batchId = batchId;
        deviceSettingsLogModel.type = DeviceSettingsLogDbAdapter.SettingsLogEntryType.BATCH;
        // Serial text is prodNr followed by snr padded to eight digits; snr 1234 gives prodNr
        // followed by "00001234".
        deviceSettingsLogModel.snr = deviceInfoResult.prodNr + String.format("%08d", deviceInfoResult.snr);
        // The DevEUI bytes are stored as hex text.
        deviceSettingsLogModel.devEUI = BytesConverter.ByteArrayToHexString(deviceInfoResult.devEui);
        // Timestamp in local time, formatted year-month-day hour:minute:second with the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        deviceSettingsLogModel.updated = sdf.format(new Date());
        // Parts are cast to int so each prints as a decimal number; parts 1, 2 and 3 give "1.2.3",
        // and a non-zero beta part 4 makes it "1.2.3b4".
        deviceSettingsLogModel.fwVersion = (int) deviceInfoResult.fwVersionMajorFake + "." + (int) deviceInfoResult.fwVersionMinorFake + "." + (int) deviceInfoResult.fwVersionRevFake;
        if (deviceInfoResult.fwVersionBetaFake != 0) {
            deviceSettingsLogModel.fwVersion = deviceSettingsLogModel.fwVersion + "b" + (int) deviceInfoResult.fwVersionBetaFake;
        }

        long id = deviceSettingsLogDbAdapter.insert(deviceSettingsLogModel.getContentValuesObj());
        return id > 0;
    }

    /* Include configuration values into settings model */
    private NfcHandler.Settings prepareSettings(NfcHandler.Settings settings) {
        // A null configuration field leaves the value read from the device untouched, so only
        // configured settings change; the same object is mutated and returned.
        if(batchUpdateConfig != null) {

            if(batchUpdateConfig.enableLora != null) {
                settings.enableLora = batchUpdateConfig.enableLora;
            }

            if(batchUpdateConfig.appEui != null) {
                // The configured AppEUI is hex text decoded into bytes.
                settings.appEui = BytesConverter.hexStringToByteArray(batchUpdateConfig.appEui);
            }

            if(batchUpdateConfig.appKeyGenerate) {
                // Runs once per tag, so each device gets its own freshly generated random app key
                // when the flag is set.
                settings.appKey = BytesConverter.hexStringToByteArray(BytesConverter.RandomHexString(16));
            }

            if(batchUpdateConfig.measureInterval != null) {
                settings.reportMeasureInterval = batchUpdateConfig.measureInterval;
            }

            if(batchUpdateConfig.ackInterval != null) {
                settings.reportAckInterval = batchUpdateConfig.ackInterval;
            }

            if(batchUpdateConfig.numberOfRetries != null) {
                settings.reportNumberOfRetries = batchUpdateConfig.numberOfRetries;
            }

        }
        return settings;
    }

    /**
     * Does nothing unless the new handler reports a connection. Blocks the calling worker thread
     * until the server lookup finishes, then gives the handler keys and password only if the
     * server knows the device and allows NFC access; otherwise this call sets neither.
     */
    private void determineAesKeys() {
        Log.i(TAG, "Determine AES keys");
        if(nfcHandler.isConnected()) {
            Log.i(TAG, "Tag is connected");
            ndefInfo = nfcHandler.readNdefInfo();
            if (ndefInfo != null) {
                Log.i(TAG, "DevEui determined");
                // The tag's URL is adopted when none is stored yet or when the tag belongs to a
                // different device than the one the shared instance describes.
                if ((deviceCommunicationInfo.url == null) || (!ndefInfo.devEui.equals(deviceCommunicationInfo.getDevEUI()))) {
                    deviceCommunicationInfo.url = ndefInfo.url;
                }

                // check for internet connection
                if (AppStatus.getInstance(this).isOnline()) {
                    // try to get latest keys from server
                    DetermineKeys determineKeys = new DetermineKeys();
                    // The lookup runs as an AsyncTask; get below waits for it, and its errors are
                    // only logged, so the checks that follow rely on what the shared instance
                    // holds afterwards.
                    determineKeys.execute(ndefInfo);

                    // wait for completion
                    try {
                        determineKeys.get();
                    } catch (ExecutionException execExc) {
                        Log.e(TAG, execExc.getMessage());
                    } catch (InterruptedException intExc) {
                        intExc.printStackTrace();
                    }

                    // only if the server knows the device and NFC access is enabled
                    if(!deviceCommunicationInfo.getServerUnknownDevice() &&
                            !deviceCommunicationInfo.getServerNfcDisabled()) {
                        // send configuration key and NFC tag's DevEUI to nfcHandler
                        byte[] devEui = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                        // The decoded DevEUI is copied to the front of a 16-byte buffer, the size
                        // passed to setEncryptionKeys; arraycopy throws if the decoded value is
                        // longer than 16 bytes.
                        System.arraycopy(BytesConverter.hexStringToByteArray(ndefInfo.devEui), 0, devEui, 0, BytesConverter.hexStringToByteArray(ndefInfo.devEui).length);
                        nfcHandler.setEncryptionKeys(BytesConverter.hexStringToByteArray(deviceCommunicationInfo.getConfigKey()), devEui);

                        // send password to nfcHandler
                        byte[] password = new byte[] {(byte)0xD0, (byte)0xC0, (byte)0xB0, (byte)0xA0};
                        // The password arrives as hex text; its first four decoded bytes are
                        // placed in reverse order, so b0 b1 b2 b3 become b3 b2 b1 b0, overwriting
                        // every initial value. At least four decoded bytes are required.
                        byte[] passwordHexString = BytesConverter.hexStringToByteArray(deviceCommunicationInfo.getNfcPassword()); // password bytes are passed in reversed order
                        password[0] = passwordHexString[3];
                        password[1] = passwordHexString[2];
                        password[2] = passwordHexString[1];
                        password[3] = passwordHexString[0];
                        nfcHandler.setPassword(password);
                    }
                }
            } else {
                Log.i(TAG, "Read device info failed");
            }
        }
    }

    /**
     * Prepares the arguments for enableForegroundDispatch: a pending intent that reopens this
     * activity with SINGLE_TOP, a filter for TECH_DISCOVERED only, and a tech list requiring NfcA,
     * so only NfcA tags are dispatched here.
     */
    public void setNfcForeground() {
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), getClass()).addFlags(            Intent.FLAG_ACTIVITY_SINGLE_TOP      ),
                0);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        filters = new IntentFilter[] {
                filter,
        };
        techLists = new String[][] { new String[] { NfcA.class.getName() } };
    }

    /**
     * Returns the last discovered tag, which worker threads write.
     */
    public Tag getTag() {
        return tag;
    }

    /**
     * Returns the handler for the latest tag, or null before any tag has been handled.
     */
    public NfcHandler getNfcHandler() {
        return nfcHandler;
    }

    /**
     * Runs the server key lookup on the AsyncTask executor; the lookup stores its results in the
     * shared DeviceCommunicationInfo instance, so doInBackground returns null and the caller reads
     * that instance once get returns.
     */
    private class DetermineKeys extends AsyncTask<NfcHandler.NdefInfo, Integer, ApiGetCodeModel> {
        protected ApiGetCodeModel doInBackground(NfcHandler.NdefInfo... ndefInfo) {
            // Only the first NdefInfo argument is used.
            deviceCommunicationInfo.getKeyFromServerByNFCKey(ndefInfo[0].devEui, ndefInfo[0].key);

            return null;
        }

        protected void onPostExecute(ApiGetCodeModel status) {
            super.onPostExecute(status);
        }
    }

    /**
     * Passed to this screen as a Serializable intent extra. A null field keeps the device's
     * current value; appKeyGenerate defaults to false, so app keys change only when requested.
     */
    public static class BatchUpdateConfiguration implements Serializable {
        Boolean enableLora = null;
        String appEui = null;
        boolean appKeyGenerate = false;
        Short measureInterval = null;
        Short ackInterval = null;
        Short numberOfRetries = null;
    }

    /**
     * Set once in onCreate from the intent extra and read by prepareSettings on worker threads.
     */
    BatchUpdateConfiguration batchUpdateConfig = null;

    /**
     * Drives changeStatusIndicationIcon; each value maps to one arrangement of the indicator
     * views.
     */
    enum StatusIndicationState {
        STATUS_INDICATION_SEARCHING,
        STATUS_INDICATION_WARNING,
        STATUS_INDICATION_OK,
        STATUS_INDICATION_CHECK_NETWORK
    }
}
