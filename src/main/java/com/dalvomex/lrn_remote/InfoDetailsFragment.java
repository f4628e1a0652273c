/*
 * Shows a node's identity, calibration and sensor readings read over NFC, and can put the node
 * into test mode. Each button press runs one synchronous exchange through MainActivity's
 * NfcHandler. readInfoDetails fetches an optional flash test result and then the info record, and
 * formats both into txtViewInfo. sendSetModeTest sends a set-mode request and checks the status
 * reply. Missing tag, lost connection and failed info or status steps each end in a toast and a
 * log line, and the fragment keeps no data between presses.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;

public class InfoDetailsFragment extends Fragment {
    public static final String TAG = "InfoDetailsFragment";

    private Button btnSetModeTest;
    private Button btnShowInfoDetail;
    private Button btnOpenSettingsUpdateHistory;
    private TextView txtViewInfo;
    private View myFragmentView;

    public InfoDetailsFragment() {
        // Required empty public constructor
    }

    public static InfoDetailsFragment newInstance() {
        InfoDetailsFragment fragment = new InfoDetailsFragment();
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
        myFragmentView = inflater.inflate(R.layout.fragment_info_details, container, false);

        btnSetModeTest = myFragmentView.findViewById(R.id.btnSetModeTest);
        btnShowInfoDetail = myFragmentView.findViewById(R.id.btnShowInfoDetail);
        txtViewInfo = myFragmentView.findViewById(R.id.txtViewInfo);
        btnOpenSettingsUpdateHistory = myFragmentView.findViewById(R.id.btnInfoFragmentOpenSettingsUpdateHistory);

        // Both handlers run their NFC exchange directly in the click callback, so they block the
        // UI thread until the node answers.
        btnShowInfoDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Button show info pressed");
                readInfoDetails();
            }
        });

        btnSetModeTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Button set mode test pressed");
                sendSetModeTest();
            }
        });

        return myFragmentView;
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
     * Leaves with a toast unless MainActivity holds a tag and its handler is connected. The flash
     * test result is optional: if that request fails the text shows "-" and the info record is
     * still read.
     */
    public void readInfoDetails() {
        Log.i(TAG, "Begin read info details: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");

                NfcHandler.FlashTestResult flashTestResult = null;
                if(nfcHandler.requestGetFlashTestResult()) {
                    flashTestResult = nfcHandler.getGetFlashTestResult();
                }

                // A failed info request and a null info response each get their own toast, so the
                // two cases can be told apart.
                if(!nfcHandler.requestGetInfo()) {
                    Toast.makeText(getActivity(), "Read info details failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Read info details failed");
                }
                else {
                    NfcHandler.Info infoDetails = nfcHandler.getGetInfoResponse();
                    if(infoDetails == null) {
                        Toast.makeText(getActivity(), "Reading info failed", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "Read response info failed");
                    }
                    else {
                        Log.i(TAG, "Reading info succeeded");
                        Toast.makeText(getActivity(), "Info read!", Toast.LENGTH_SHORT).show();

                        String flashOkText;
                        if(flashTestResult != null) {
                            if(flashTestResult.flashTestOk) {
                                flashOkText = "Flash Ok";
                            }
                            else {
                                flashOkText = "Flash ERROR!!!";
                            }
                        }
                        else {
                            flashOkText = "-";
                        }

                        // Raw integers are scaled for display: internalTemp 253 shows 25.3,
                        // batteryVoltage 3600 shows 3.6, pt1000Temp 2150 shows 21.5, and
                        // pt1000OffsetCal 48 shows 1.5. Both gain values are 1 + raw / 524288
                        // (2^19), so 26214 shows about 1.05. The beta part is always printed here,
                        // even when it is 0, unlike the firmware button label.
                        txtViewInfo.setText("Fw version: " + infoDetails.fwVersionMajor + "." +
                                infoDetails.fwVersionMinor + "." +
                                infoDetails.fwVersionRev + "b" +
                                infoDetails.fwVersionBeta +
                                "\nFw version: " + infoDetails.fwVersionMajorFake + "." +
                                infoDetails.fwVersionMinorFake + "." +
                                infoDetails.fwVersionRevFake + "b" +
                                infoDetails.fwVersionBetaFake +
                                "\nConfig version: " + infoDetails.configVersion +
                                "\nDevEui: " + BytesConverter.ByteArrayToHexString(infoDetails.devEui) +
                                "\nProd nr: " + infoDetails.prodNr +
                                "\nSnr: " + infoDetails.snr +
                                "\nDI snr: " + infoDetails.dualInventiveProdNr + "." + infoDetails.dualInventiveSnr +
                                "\nTestmode: " + infoDetails.mode +
                                "\nAccelero calibration: x= " + infoDetails.acceleroXAxisCal +
                                " y= " + infoDetails.acceleroYAxisCal +
                                " z= " + infoDetails.acceleroZAxisCal +
                                "\nCaptouch calibration: " + infoDetails.captouchCal +
                                "\n\nAccelero values: x= " + infoDetails.acceleroXVal +
                                " y= " + infoDetails.acceleroYVal +
                                " z= " + infoDetails.acceleroZVal +
                                "\nInternal temp: " + (infoDetails.internalTemp / 10.0) +
                                "\nBattery voltage: " + (infoDetails.batteryVoltage / 1000.0) +
                                "\nCaptouch: " + infoDetails.captouchVal +
                                "\nPt1000 temp: " + (infoDetails.pt1000Temp / 100.0) +
                                "\nPt1000 Gain calibration: " + (1 + (infoDetails.pt1000GainCal / 524288.0)) +
                                "\nPt1000 Offset calibration: " + (infoDetails.pt1000OffsetCal / 32.0) +
                                "\nPt1000 Gain temperatuur calibration: " + (1 + (infoDetails.pt1000GainTempCal / 524288.0)) +
                                "\nFlash Ok: " + flashOkText
                        );
                    }
                }
            }
            else {
                // A missing tag and a lost connection show the same toast and differ only in the
                // log line.
                Log.i(TAG, "Not connected with tag");
                Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Log.i(TAG, "No tag available");
            Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests mode 1 and treats a status of 0 as success; a failed request and a non-zero status
     * show the same toast but log different lines.
     */
    private void sendSetModeTest() {
        Log.i(TAG, "Begin sending set mode test: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");
                if(!nfcHandler.requestSetMode(1)) {
                    Toast.makeText(getActivity(), "Test mode failed", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Test mode failed");
                }
                else {
                    int result = nfcHandler.getStatusResponse();
                    if(result != 0) {
                        Toast.makeText(getActivity(), "Test mode failed", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "Read set test mode response failed");
                    }
                    else {
                        Log.i(TAG, "Reading set test mode succeeded");
                        Toast.makeText(getActivity(), "Device is set to test mode!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                Log.i(TAG, "Not connected with tag");
                Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Log.i(TAG, "No tag available");
            Toast.makeText(getActivity(), getString(R.string.no_nfc_tag_found), Toast.LENGTH_SHORT).show();
        }
    }
}
