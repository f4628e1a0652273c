/*
 * Implements a screen that shows the app version, reads identification data from an NFC-connected
 * device and sends it commands. Every device action first checks that the host MainActivity holds
 * a tag, then gets MainActivity's NfcHandler and checks that it is connected, and only then talks
 * to the device; the outcome is reported by toast and log. The website button's state comes from
 * the shared DeviceCommunicationInfo singleton. It is set once when the view is built and again
 * after each successful info read. The host activity must be a MainActivity, and onCreateView must
 * run before any action, because the actions write to views found there.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.lrn_remote.models.DeviceCommunicationInfo;
import com.dalvomex.lrn_remote.reader.NfcHandler;

/**
 * Fragment whose widgets are wired in onCreateView and whose NFC work runs synchronously inside
 * click handlers.
 */
public class InfoFragment extends Fragment {

    public static final String TAG = "InfoFragment";

    private Button btnReadInfo;
    private Button btnReboot;

    private TextView txtInfoFirmVersion;
    private TextView txtInfoDevEui;
    private TextView txtAppVersion;

    private Button btnGoToSettingsUpdateActivity;
    private AppCompatButton btnGoToWebsite;

    /**
     * Root of the inflated fragment_info layout; every widget field is looked up from it.
     */
    private View myFragmentView;

    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty Bundle as arguments; nothing in this class reads them back.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_info, container, false);

        // These lookups must come after inflation; an id absent from the layout yields null and
        // the listener setup below would then throw.
        btnReadInfo = myFragmentView.findViewById(R.id.btnReadInfo);
        btnReboot = myFragmentView.findViewById(R.id.btnReboot);
        btnGoToSettingsUpdateActivity = myFragmentView.findViewById(R.id.btnInfoFragmentOpenSettingsUpdateHistory);
        btnGoToWebsite = myFragmentView.findViewById(R.id.btnOpenWebsite);
        txtInfoFirmVersion = myFragmentView.findViewById(R.id.txtInfoFirmVersion);
        txtInfoDevEui = myFragmentView.findViewById(R.id.txtInfoDevEui);
        txtAppVersion = myFragmentView.findViewById(R.id.appVersion);

        // Click callbacks run on the main thread, so the NFC exchange in readInfo and sendReboot
        // runs there too.
        btnReadInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Button read info pressed");
                readInfo();
            }
        });

        btnReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Button reboot pressed");
                sendReboot();
            }
        });

        btnGoToSettingsUpdateActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UpdateHistoryActivity with no extras; the fragment keeps no result from
                // it.
                Intent i = new Intent(getActivity(), UpdateHistoryActivity.class);
                startActivity(i);
            }
        });

        // Looks up this app's own package to show its versionName; a versionName of X gives
        // "<app_name>: X". If the lookup throws, the stack trace is printed and the text view
        // keeps its layout text.
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            txtAppVersion.setText(getString(R.string.app_name) + ": " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Sets the button from whatever url the singleton holds when the view is built; readInfo
        // calls this again after a successful read.
        setGoToWebsiteBtn();

        return myFragmentView;
    }

    /**
     * Chooses listener and tint from DeviceCommunicationInfo.url. The SDK split is needed because
     * Context.getColorStateList(int) exists only from API 23; older devices go through
     * ContextCompat and the AppCompat support tint. getContext() must be non-null, so the fragment
     * has to be attached when this runs.
     */
    private void setGoToWebsiteBtn() {
        // Get static communication info object instance
        final DeviceCommunicationInfo deviceCommunicationInfo = DeviceCommunicationInfo.getInstance();
        // With no url, the click listener is removed, so the button only looks disabled and does
        // nothing when tapped. The listener reads the url when clicked, not when it was
        // registered.
        if (deviceCommunicationInfo.url != null) {
            btnGoToWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deviceCommunicationInfo.url));
                    startActivity(i);
                }
            });

            // Enable button
            if (Build.VERSION.SDK_INT < 23)
                btnGoToWebsite.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
            else
                btnGoToWebsite.setBackgroundTintList(getContext().getColorStateList(R.color.colorAccent));
        } else {
            btnGoToWebsite.setOnClickListener(null);
            // Show button as disabled
            if (Build.VERSION.SDK_INT < 23)
                btnGoToWebsite.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccentDisabled));
            else
                btnGoToWebsite.setBackgroundTintList(getContext().getColorStateList(R.color.colorAccentDisabled));
        }
    }

    /**
     * Only delegates to the superclass; no host reference is kept here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Only delegates to the superclass; views and listeners are left as they are.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A device must be connected to read NDEF
     */
    public void readInfo() {
        // Get the device handler and check the connection
        Log.i(TAG, "Begin read ndef: ----------------------------------------------------------------------------------");
        // The cast throws if the host is not a MainActivity. A missing tag and an unconnected
        // handler both show the same no_nfc_tag_found toast; only the log line tells them apart.
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");

                // A null result means the read failed. It is only logged, with no toast, and both
                // text views keep their earlier values.
                NfcHandler.NdefInfo info = nfcHandler.readNdefInfo();

                if (info != null) {
                    txtInfoDevEui.setText(info.devEui);
                    txtInfoFirmVersion.setText(info.firmwareVersion);
                    // After a successful read, the website button is checked again against the
                    // singleton's current url.
                    setGoToWebsiteBtn();
                } else {
                    Log.i(TAG, "Read device info failed");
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
     * Success rests only on the boolean returned by rebootDevice. Unlike the mode and calibration
     * methods, this one does not read a status response afterward.
     */
    private void sendReboot() {
        // Get the device handler and check the connection
        Log.i(TAG, "Begin sending reboot: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");

                if (!nfcHandler.rebootDevice()) {
                    Toast.makeText(getActivity(), "Reboot failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Reboot failed");
                } else {
                    Toast.makeText(getActivity(), "Reboot succeeded!", Toast.LENGTH_SHORT).show();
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
     * A two-stage check: requestSetMode(0) must return true, then getStatusResponse must return 0.
     * Either failure shows the same "Normal mode failed" toast, and the logs tell them apart. For
     * example, a true request followed by any nonzero code logs "Read set normal mode response
     * failed".
     */
    private void sendSetModeNormal() {
        // Get the device handler and check the connection
        Log.i(TAG, "Begin sending set mode normal: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");

                // The argument 0 is the only difference between this request and the one in
                // sendSetModeTest.
                if (!nfcHandler.requestSetMode(0)) {
                    Toast.makeText(getActivity(), "Normal mode failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Normal mode failed");
                } else {
                    int responseCode = nfcHandler.getStatusResponse();
                    // Only a status code of exactly 0 counts as success; every other value,
                    // negative ones included, is reported as failure.
                    if (responseCode != 0) {
                        Toast.makeText(getActivity(), "Normal mode failed", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "Read set normal mode response failed");
                    } else {
                        Log.i(TAG, "Reading set normal mode succeeded");
                        Toast.makeText(getActivity(), "Device is set to normal mode!", Toast.LENGTH_SHORT).show();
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
     * Same guard and two-stage check as sendSetModeNormal, but it passes 1 to requestSetMode and
     * uses test-mode messages.
     */
    private void sendSetModeTest() {
        // Get the device handler and check the connection
        Log.i(TAG, "Begin sending set mode test: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");

                if (!nfcHandler.requestSetMode(1)) {
                    Toast.makeText(getActivity(), "Test mode failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Test mode failed");
                } else {
                    // The status is read only after the request returned true; a failed request
                    // skips this read.
                    int responseCode = nfcHandler.getStatusResponse();
                    if (responseCode != 0) {
                        Toast.makeText(getActivity(), "Test mode failed", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "Read set test mode response failed");
                    } else {
                        Log.i(TAG, "Reading set test mode succeeded");
                        Toast.makeText(getActivity(), "Device is set to test mode!", Toast.LENGTH_SHORT).show();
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
     * Same two-stage pattern as the mode methods: requestExecuteCalibration must return true, then
     * getStatusResponse must return 0. The "Device calibrated!" toast appears only when both hold.
     */
    private void sendExecuteCalibration() {
        // Get the device handler and check the connection
        Log.i(TAG, "Begin execute calibration: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");

                if (!nfcHandler.requestExecuteCalibration()) {
                    Toast.makeText(getActivity(), "Execute calibration failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Execute calibration failed");
                } else {
                    // A nonzero code here means the device answered but reported failure, which
                    // the log separates from a failed send.
                    int responseCode = nfcHandler.getStatusResponse();
                    if (responseCode != 0) {
                        Toast.makeText(getActivity(), "Execute calibration failed", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "Read execute calibration response failed");
                    } else {
                        Log.i(TAG, "Reading execute calibration response succeeded");
                        Toast.makeText(getActivity(), "Device calibrated!", Toast.LENGTH_SHORT).show();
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
}
