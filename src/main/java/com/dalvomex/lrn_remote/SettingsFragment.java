/*
 * Lets the user read a device's settings over the NFC link that MainActivity holds, edit them in a
 * form, and write them back. The Read button runs readSettings, which checks connectivity, the
 * lock state and the protocol version, fetches device info and settings, and fills the form. Each
 * edit goes through a TextWatcher that sets one static validation flag and then calls
 * updateSaveButton, which enables Save only while all five flags are true. Save re-checks the
 * field lengths, sends the form through requestSetSettings, and on a zero status response logs the
 * change to the local database, using the device info kept from the last read.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.lrn_remote.communication.AppStatus;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;
import com.dalvomex.lrn_remote.models.DeviceCommunicationInfo;
import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;
import com.dalvomex.lrn_remote.util.DataStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Must be hosted by MainActivity, because readSettings and saveSettings cast getActivity() to it
 * to reach the current tag, the NFC handler and the locked-device dialog; any other host throws
 * ClassCastException on those buttons.
 */
public class SettingsFragment extends Fragment {
    public static final String TAG = "SettingsFragment";

    /**
     * Root view inflated in onCreateView; every widget field below is looked up from it.
     */
    private View myFragmentView;

    //User interface elements
    private Button btnShowSettings;
    private AppCompatButton btnSaveSettings;
    private EditText txtSettingsAppEui;
    private EditText txtSettingsAppKey;
    private CheckBox cbEnableLora;
    private EditText txtSettingsMeasureInterval;
    private EditText txtSettingsAckInterval;
    private EditText txtSettingsNumberOfRetries;
    private TextView txtValidationErrorAppEUI;
    private TextView txtValidationErrorAppKey;
    private TextView txtValidationErrorMeasurementInterval;
    private TextView txtValidationErrorAckInterval;
    private TextView txtValidationErrorNumberOfRetries;

    /**
     * The five flags are static, so they belong to the class rather than to one fragment and keep
     * their values across instances; each starts false, which is why Save is disabled on a first
     * view until every field has been filled with a valid value.
     */
    public static boolean appEUIValidationOk;
    public static boolean appKeyValidationOk;
    public static boolean measurementIntervalValidationOk;
    public static boolean ackIntervalValidationOk;
    public static boolean numberOfRetriesValidationOk;

    /**
     * Device info from the last getInfo reply in readSettings; it is assigned before the settings
     * request, so it stays set even when that later request fails, and it stays null until a read
     * has reached that step on this instance.
     */
    NfcHandler.Info deviceInfoResult = null;


    /**
     * The arguments Bundle is empty; nothing in this class reads any arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept public and empty so the framework can re-create the fragment by reflection, as Android
     * requires for fragments.
     */
    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "SETTINGS FRAGMENT CREATE VIEW");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myFragmentView =  inflater.inflate(R.layout.fragment_settings,
                                            container,
                                            false);


        btnShowSettings = myFragmentView.findViewById(R.id.btnReadSettings);
        btnSaveSettings = myFragmentView.findViewById(R.id.btnSaveSettings);
        txtSettingsAppEui = myFragmentView.findViewById(R.id.txtSettingsAppEui);
        txtSettingsAppKey = myFragmentView.findViewById(R.id.txtSettingsAppKey);
        cbEnableLora = myFragmentView.findViewById(R.id.cbEnableLora);
        txtSettingsMeasureInterval = myFragmentView.findViewById(R.id.txtSettingsMeasureInterval);
        txtSettingsAckInterval = myFragmentView.findViewById(R.id.txtSettingsAckInterval);
        txtSettingsNumberOfRetries = myFragmentView.findViewById(R.id.txtSettingsNumberOfRetries);
        txtValidationErrorAppEUI = myFragmentView.findViewById(R.id.txtSettingsAppEUIValidationError);
        txtValidationErrorAppKey = myFragmentView.findViewById(R.id.txtSettingsAppKeyValidationError);
        txtValidationErrorMeasurementInterval = myFragmentView.findViewById(R.id.txtSettingsMeasureIntervalValidationError);
        txtValidationErrorAckInterval = myFragmentView.findViewById(R.id.txtSettingsAckIntervalValidationError);
        txtValidationErrorNumberOfRetries = myFragmentView.findViewById(R.id.txtSettingsNumberOfRetriesValidationError);

        // Read only works with a tag already known to MainActivity; every check and message lives
        // in readSettings.
        btnShowSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Button read settings pressed");
                readSettings();
            }
        });

        // verifySetSettingsForm repeats only the length checks, so a click can still pass an
        // out-of-range number that slipped past a flag; saveSettings runs only when it returns
        // true.
        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Button save settings pressed");
                if(!verifySetSettingsForm())
                {
                    Toast.makeText(getActivity(), "Settings not valid!", Toast.LENGTH_SHORT).show();
                }
                else {
                    saveSettings();
                }
            }
        });

        // The watchers must be attached before any text arrives, including text that readSettings
        // writes later, since setText fires them too; updateSaveButton then sets the button's
        // first state from whatever the static flags hold now.
        setInputValidations();
        updateSaveButton();

        return myFragmentView;
    }

    /**
     * Adds one TextWatcher to each of the five inputs; the checkbox has none and never affects
     * Save. Android calls onTextChanged before afterTextChanged, so each watcher computes its flag
     * first and then recolours the field, shows or hides its error label, and refreshes the Save
     * button.
     */
    public void setInputValidations()
    {
        //
        //APPEUI validation
        //
        txtSettingsAppEui.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // count is the number of characters inserted by this edit, not the length
                        // of the field.
                        Log.d(TAG, "Count = " + count);
                        // Only the length is tested, exactly 16 characters of any kind;
                        // "0123456789ABCDEF" passes, while 15 or 17 characters fail.
                        if (s.length() == 16) {
                            appEUIValidationOk = true;
                        } else {
                            appEUIValidationOk = false;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (appEUIValidationOk) {
                            // Reads the flag that onTextChanged just set for this same edit.
                            txtSettingsAppEui.setTextColor(getResources().getColor(R.color.colorTextDefault));
                            txtValidationErrorAppEUI.setVisibility(View.GONE);
                        } else {
                            txtSettingsAppEui.setTextColor(getResources().getColor(R.color.colorValidationError));
                            txtValidationErrorAppEUI.setVisibility(View.VISIBLE);
                        }
                        updateSaveButton();
                    }
                }
        );

        //
        //APPKey validation
        //
        txtSettingsAppKey.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same length-only rule as the EUI field, but with exactly 32 characters.
                        if (s.length() == 32) {
                            appKeyValidationOk = true;
                        } else {
                            appKeyValidationOk = false;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (appKeyValidationOk) {
                            txtSettingsAppKey.setTextColor(getResources().getColor(R.color.colorTextDefault));
                            txtValidationErrorAppKey.setVisibility(View.GONE);
                        } else {
                            txtSettingsAppKey.setTextColor(getResources().getColor(R.color.colorValidationError));
                            txtValidationErrorAppKey.setVisibility(View.VISIBLE);
                        }
                        updateSaveButton();
                    }
                }
        );

        //
        //Measurement interval validation
        //
        txtSettingsMeasureInterval.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){
                        Log.d(TAG, "Before text changed");
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d(TAG, "On text changed");
                        // Empty text fails at once, because Integer.parseInt("") would throw.
                        if(!s.toString().equals(""))
                        {
                            try
                            {
                                int measureInterval = Integer.parseInt(s.toString());
                                // Accepts 1 to 255: "0" and "256" fail, "255" passes. parseInt
                                // also accepts a leading sign, so "+5" passes and "-5" fails the
                                // range.
                                if(measureInterval > 0  && measureInterval <= 255)
                                {
                                    measurementIntervalValidationOk = true;
                                }
                                else
                                {
                                    measurementIntervalValidationOk = false;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // A number too large for an int is out of range too
                                measurementIntervalValidationOk = false;
                            }
                        }
                        else
                        {
                            measurementIntervalValidationOk = false;
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.d(TAG, "After text changed");
                        if (measurementIntervalValidationOk) {
                            txtSettingsMeasureInterval.setTextColor(getResources().getColor(R.color.colorTextDefault));
                            txtValidationErrorMeasurementInterval.setVisibility(View.GONE);
                        } else {
                            txtSettingsMeasureInterval.setTextColor(getResources().getColor(R.color.colorValidationError));
                            txtValidationErrorMeasurementInterval.setVisibility(View.VISIBLE);
                        }
                        updateSaveButton();
                    }
                }
        );

        //
        //Acknowledge interval validation
        //
        txtSettingsAckInterval.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(!s.toString().equals(""))
                        {
                            try
                            {
                                int ackInterval = Integer.parseInt(s.toString());
                                // Unlike the measurement interval, 0 is allowed here, so the range
                                // is 0 to 255.
                                if(ackInterval >= 0  && ackInterval <= 255)
                                {
                                    ackIntervalValidationOk = true;
                                }
                                else
                                {
                                    ackIntervalValidationOk = false;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // A number too large for an int is out of range too
                                ackIntervalValidationOk = false;
                            }
                        }
                        else
                        {
                            ackIntervalValidationOk = false;
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (ackIntervalValidationOk) {
                            txtSettingsAckInterval.setTextColor(getResources().getColor(R.color.colorTextDefault));
                            txtValidationErrorAckInterval.setVisibility(View.GONE);
                        } else {
                            txtSettingsAckInterval.setTextColor(getResources().getColor(R.color.colorValidationError));
                            txtValidationErrorAckInterval.setVisibility(View.VISIBLE);
                        }
                        updateSaveButton();
                    }
                }
        );


        //
        //Number of retries validation
        //
        txtSettingsNumberOfRetries.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(!s.toString().equals(""))
                        {
                            try
                            {
                                int numberOfRetries = Integer.parseInt(s.toString());
                                // Only 2 to 7 retries pass; "1" and "8" fail.
                                if(numberOfRetries >= 2  && numberOfRetries <= 7)
                                {
                                    numberOfRetriesValidationOk = true;
                                }
                                else
                                {
                                    numberOfRetriesValidationOk = false;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // A number too large for an int is out of range too
                                numberOfRetriesValidationOk = false;
                            }
                        }
                        else
                        {
                            numberOfRetriesValidationOk = false;
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (numberOfRetriesValidationOk) {
                            txtSettingsNumberOfRetries.setTextColor(getResources().getColor(R.color.colorTextDefault));
                            txtValidationErrorNumberOfRetries.setVisibility(View.GONE);
                        } else {
                            txtSettingsNumberOfRetries.setTextColor(getResources().getColor(R.color.colorValidationError));
                            txtValidationErrorNumberOfRetries.setVisibility(View.VISIBLE);
                        }
                        updateSaveButton();
                    }
                }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Enables Save only when all five flags are true, and tints it with the accent or the disabled
     * accent colour so the look matches the state.
     */
    public void updateSaveButton() {
        if (appEUIValidationOk && appKeyValidationOk && measurementIntervalValidationOk && ackIntervalValidationOk && numberOfRetriesValidationOk) {
            // Up to and including Lollipop the tint is set through AppCompatButton's support
            // method; above it the platform View method is used.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                btnSaveSettings.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
                btnSaveSettings.setEnabled(true);
            } else {
                btnSaveSettings.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
                btnSaveSettings.setEnabled(true);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                btnSaveSettings.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccentDisabled));
                btnSaveSettings.setEnabled(false);
            } else {
                btnSaveSettings.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccentDisabled));
                btnSaveSettings.setEnabled(false);
            }
        }
    }


    /**
     * Checks lengths only: 16 and 32 characters for the EUI and key, and non-empty for the three
     * numbers. Numeric ranges come only from the watcher flags that gate the button.
     */
    public boolean verifySetSettingsForm()
    {
        if(txtSettingsAppEui.length() != 16 || txtSettingsAppKey.length() != 32 || txtSettingsMeasureInterval.length() == 0 || txtSettingsAckInterval.length() == 0 || txtSettingsNumberOfRetries.length() == 0)
        {
            return false;
        }

        return true;
    }






    /**
     * Steps run in a fixed order, and any failure shows a toast and stops: connectivity, a known
     * tag, the lock state, the NFC connection, the protocol version, device info, then settings.
     * Only after every step succeeds is the form filled.
     */
    private void readSettings()
    {
        Log.i(TAG, "Begin read settings: ----------------------------------------------------------------------------------");
        // An internet connection is required here even though the exchange with the device goes
        // over NFC; without one nothing is sent to the tag.
        if(AppStatus.getInstance(getActivity()).isOnline()) {
            // A null tag means MainActivity has not seen a device yet, which gives the same toast
            // as a lost connection.
            if (((MainActivity) getActivity()).getTag() != null) {
                NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

                //Let the user know the node is locked
                if (DeviceCommunicationInfo.getInstance().getServerNfcDisabled() == true) {
                    Toast.makeText(getActivity(), "Node is locked", Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).showDeviceLockedDialog();
                    return;
                }

                if (nfcHandler.isConnected()) {
                    Log.i(TAG, "Tag is connected");

                    DeviceCommunicationInfo deviceCommInfo = DeviceCommunicationInfo.getInstance();

                    //------------------- Get protocol version
                    nfcHandler.requestProtocolVersion();
                    // The return value of requestProtocolVersion is ignored; a null response here
                    // is what marks a silent device.
                    final NfcHandler.ProtocolVersionResult protocolResponse = nfcHandler.getProtocolVersionResponse();
                    if (protocolResponse == null) {
                        Toast.makeText(getActivity(), "No response from device", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "No response from device");
                        return;
                    }
                    else{
                        // The version is stored under the current DevEUI and read back right after
                        // to compare it with the version the app supports.
                        deviceCommInfo.setNfcProtocolVersion(deviceCommInfo.getDevEUI(), protocolResponse.protocolVersion);
                    }

                    //Check protocol version
                    if (deviceCommInfo.getNfcProtocolVersion() != DataStorage.appProtocolVersion) {
                        Toast.makeText(getActivity(), "Unsupported version! Update your node and your app to the latest versions.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //------------------- Get device info
                    if (!nfcHandler.requestGetInfo())
                        return;
                    // When requestGetInfo fails the method returns with no toast, unlike the later
                    // failures.
                    deviceInfoResult = nfcHandler.getGetInfoResponse();
                    if(deviceInfoResult == null)
                    {
                        Toast.makeText(getActivity(), "Reading settings failed(1)", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Reading settings failed(1)");
                        return;
                    }

                    //------------------- Read settings
                    if(!nfcHandler.requestGetSettings())
                    {
                        Toast.makeText(getActivity(), "Reading settings failed(2)", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Reading settings failed(2)");
                        return;
                    }
                    // Settings are fetched only after device info, so a successful read always
                    // leaves deviceInfoResult set for saveSettingsUpdateToDB.
                    NfcHandler.Settings settingsResult = nfcHandler.getGetSettingsResponse();
                    if(settingsResult == null)
                    {
                        Toast.makeText(getActivity(), "Reading settings failed(3)", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Reading settings failed(3)");
                        return;
                    }

                    Log.i(TAG, "Reading settings succeeded");
                    Toast.makeText(getActivity(), "Settings read!", Toast.LENGTH_SHORT).show();

                    // The text set on the five fields fires their watchers, which re-validate the
                    // device's values and may enable Save at once; the checkbox is set directly.
                    cbEnableLora.setChecked(settingsResult.enableLora);
                    txtSettingsAppEui.setText(BytesConverter.ByteArrayToHexString(settingsResult.appEui));
                    txtSettingsAppKey.setText(BytesConverter.ByteArrayToHexString(settingsResult.appKey));
                    txtSettingsMeasureInterval.setText(Integer.toString(settingsResult.reportMeasureInterval));
                    txtSettingsAckInterval.setText(Integer.toString(settingsResult.reportAckInterval));
                    txtSettingsNumberOfRetries.setText(Integer.toString(settingsResult.reportNumberOfRetries));

                } else {
                    Log.i(TAG, "Not connected with tag");
                    Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.i(TAG, "No tag available");
                Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getActivity(), "No internet connection.\nPlease check your network settings.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike readSettings there is no internet or lock check here; it needs only a known,
     * connected tag. The save counts as done only if requestSetSettings returns true and the
     * status response is 0.
     */
    private void saveSettings()
    {
        Log.i(TAG, "Begin save settings: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null)
        {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();
            if (nfcHandler.isConnected())
            {
                Log.i(TAG, "Tag is connected");

                // A fresh Settings object is built from the form rather than reusing the one from
                // the last read.
                NfcHandler.Settings settingsResult = new NfcHandler.Settings();
                settingsResult.enableLora = cbEnableLora.isChecked();

                settingsResult.appEui = BytesConverter.hexStringToByteArray(txtSettingsAppEui.getText().toString());

                settingsResult.appKey = BytesConverter.hexStringToByteArray(txtSettingsAppKey.getText().toString());

                //TODO: Conversion might overflow/crash if input is invalid!
                settingsResult.reportMeasureInterval = Short.parseShort(txtSettingsMeasureInterval.getText().toString());
                // Within the validated ranges of 0 to 255 and 2 to 7 every value fits in a short.
                settingsResult.reportAckInterval = Short.parseShort(txtSettingsAckInterval.getText().toString());
                settingsResult.reportNumberOfRetries = Short.parseShort(txtSettingsNumberOfRetries.getText().toString());

                // A false return means the request itself failed, so the status response is not
                // read.
                if(!nfcHandler.requestSetSettings(settingsResult))
                {
                    Toast.makeText(getActivity(), "Saving settings failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Writing settings failed");
                }
                else {
                    // Any non-zero status from the device counts as a failure.
                    if(nfcHandler.getStatusResponse() != 0)
                    {
                        Toast.makeText(getActivity(), "Saving settings failed", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "Read set settings response failed");
                    } else {
                        // Its boolean result is not checked, so "Settings saved!" appears even
                        // when no log row is written, for example when no read has set
                        // deviceInfoResult.
                        saveSettingsUpdateToDB(settingsResult);

                        Log.i(TAG, "Reading set settings response succeeded");
                        Toast.makeText(getActivity(), "Settings saved!", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                Log.i(TAG, "Not connected with tag");
                Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.i(TAG, "No tag available");
            Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a settings-log row from the written settings plus the device info kept by
     * readSettings, and inserts it. It returns false when no device info exists and true only when
     * the insert returns a value above zero.
     */
    private boolean saveSettingsUpdateToDB(NfcHandler.Settings settings){
        //Device info is only known after the settings have been read
        if(deviceInfoResult == null)
        {
            // Without a prior read there is no serial, DevEUI or firmware data, so nothing is
            // logged.
            return false;
        }

        //Create log to save the retrieved settings to the app database
        DeviceSettingsLogDbAdapter.DeviceSettingsLogModel model = new DeviceSettingsLogDbAdapter.DeviceSettingsLogModel(settings);
        // SINGLE with a null batchId marks a save made from this form for one device.
        model.batchId = null; //null indicates that there was no batch
        model.type = DeviceSettingsLogDbAdapter.SettingsLogEntryType.SINGLE;
        //Get snr from device info
        model.snr = deviceInfoResult.prodNr + String.format("%08d", deviceInfoResult.snr);

        // The DevEUI is stored as hex text from the device info, not taken from the form.
        model.devEUI = BytesConverter.ByteArrayToHexString(deviceInfoResult.devEui);

        // Local time in the device's default locale, for example "2020-01-31 14:05:09" in the
        // pattern shown.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        model.updated = df.format(date);

        //Update firmware version variable
        model.fwVersion = (int) deviceInfoResult.fwVersionMajorFake + "." + (int) deviceInfoResult.fwVersionMinorFake + "." + (int) deviceInfoResult.fwVersionRevFake;
        // A non-zero beta part is appended, so a beta of 4 turns "1.2.3" into "1.2.3b4"; a zero
        // beta adds nothing.
        if(deviceInfoResult.fwVersionBetaFake != 0)
        {
            model.fwVersion += "b" + (int) deviceInfoResult.fwVersionBetaFake;
        }

        //Insert log to database
        DeviceSettingsLogDbAdapter dbAdapter = new DeviceSettingsLogDbAdapter(getContext());
        // The row goes in through the adapter's ContentValues form of the model.
        long result = dbAdapter.insert(model.getContentValuesObj());

        // Only a result above zero counts as a successful insert; zero or a negative value returns
        // false.
        if(result > 0)
        {
            return true;
        }
        return false;
    }
}
