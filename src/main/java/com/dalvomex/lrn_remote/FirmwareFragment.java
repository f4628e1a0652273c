/*
 * Checks whether a newer firmware image exists for the NFC-connected node and uploads it over NFC.
 * When the view is built, it reads the node's protocol version and info, then asks the server for
 * firmware matching the node's devEui and version. A reply with firmware is Base64-decoded into
 * firmwaredata, and the version comparison decides the upload button's label and whether it is
 * enabled. Pressing the button starts DataWriteTask, which announces the size and CRC16, sends
 * 62-byte chunks each behind a 2-byte block number, and reports progress and a result code on the
 * UI thread. taskBusy, guarded by lock, blocks a second upload, and onStop or hiding the fragment
 * cancels a running one.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.lrn_remote.communication.AppStatus;
import com.dalvomex.lrn_remote.communication.RetrofitClient;
import com.dalvomex.lrn_remote.communication.ServerAPI;
import com.dalvomex.lrn_remote.models.DeviceCommunicationInfo;
import com.dalvomex.lrn_remote.models.communication.ApiGetFirmwareModel;
import com.dalvomex.lrn_remote.models.communication.ApiGetFirmwareResponseModel;
import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;
import com.dalvomex.lrn_remote.util.DataStorage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareFragment extends Fragment {
    public static final String TAG = "FirmwareFragment";

    /**
     * Firmware image decoded from the server's Base64 reply; null until a check returns flag 1,
     * and taken by DataWriteTask.onPreExecute as the data to upload.
     */
    private byte[] firmwaredata;
    /**
     * Retrofit service used by checkForFirmwareUpdate to ask for firmware by the node's devEui and
     * version.
     */
    private ServerAPI serverAPI = RetrofitClient.getClient("https://app.demo.iot.example", getContext()).create(ServerAPI.class);

    private AppCompatButton btnUploadFirmware;
    private TextView txtViewInfoUpload;
    private TextView txtViewErrorText;
    private View myFragmentView;

    /**
     * Guards taskBusy, which the click handler reads and which the task's UI-thread callbacks and
     * stopDataWriteTask write.
     */
    Object lock = new Object();
    boolean taskBusy = false;
    /**
     * The most recently started upload, kept so stopDataWriteTask can cancel it; it is not cleared
     * when the task ends.
     */
    DataWriteTask dataWriteTask;

    public FirmwareFragment() {
        // Required empty public constructor
    }

    public static FirmwareFragment newInstance() {
        FirmwareFragment fragment = new FirmwareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels a running upload when the fragment stops, and clears the keep-screen-on flag
        // that was set when the upload started.
        stopDataWriteTask();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_firmware, container, false);

        btnUploadFirmware = myFragmentView.findViewById(R.id.btnUploadFirmware);
        txtViewInfoUpload = myFragmentView.findViewById(R.id.txtViewInfoUpload);
        txtViewErrorText = myFragmentView.findViewById(R.id.firmwareFragmentErrorText);

        btnUploadFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses are ignored while an upload runs; the screen flag stays set for the
                // length of the transfer until onPostExecute or onStop clears it.
                if(!isTaskBusy()) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startDataWriteTask(DataStorage.firmwareFile);
                }
            }
        });

        // The check runs each time the view is built, so the button reflects the node currently
        // held to the reader.
        checkForFirmwareUpdate();

        return myFragmentView;
    }

    /**
     * Does nothing unless MainActivity holds a tag and its NfcHandler is connected. The protocol
     * version and info requests run synchronously on the calling thread; only the server request
     * is asynchronous, and its callbacks set firmwaredata, the button state and the error text.
     */
    public void checkForFirmwareUpdate() {
        Log.i(TAG, "Begin read firmware update: ----------------------------------------------------------------------------------");
        if (((MainActivity) getActivity()).getTag() != null) {
            NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

            if (nfcHandler.isConnected()) {
                Log.i(TAG, "Tag is connected");
                DeviceCommunicationInfo deviceCommunicationInfo = DeviceCommunicationInfo.getInstance();
                nfcHandler.requestProtocolVersion();
                NfcHandler.ProtocolVersionResult result = nfcHandler.getProtocolVersionResponse();

                if(result != null) {
                    // Stores the version against the node's devEUI in the shared
                    // DeviceCommunicationInfo before it is compared below.
                    deviceCommunicationInfo.setNfcProtocolVersion(deviceCommunicationInfo.getDevEUI(), result.protocolVersion);

                    // Only a node using exactly the app's protocol version is queried further; any
                    // other version shows the unsupported toast.
                    if(deviceCommunicationInfo.getNfcProtocolVersion() == DataStorage.appProtocolVersion) {
                        if(!nfcHandler.requestGetInfo()) {
                            Toast.makeText(getActivity(), "Read info details failed", Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "Read info details failed");
                        }
                        else {
                            final NfcHandler.Info info = nfcHandler.getGetInfoResponse();

                            if(AppStatus.getInstance(getActivity()).isOnline()) {
                                // Sends the devEui as hex and the version as major.minor.rev, then
                                // b and beta, e.g. 1.2.3b0.
                                serverAPI.getFirmware(BytesConverter.ByteArrayToHexString(info.devEui), info.fwVersionMajor + "." + info.fwVersionMinor + "." + info.fwVersionRev + "b" + info.fwVersionBeta).enqueue(new Callback<ApiGetFirmwareResponseModel>() {
                                    @Override
                                    public void onResponse(Call<ApiGetFirmwareResponseModel> call, Response<ApiGetFirmwareResponseModel> response) {
                                        if (response.isSuccessful()) {
                                            setErrorText(false, null);
                                            int responseFlag = response.body().getResponse().getFlag();
                                            // Flag 1 means the reply carries a firmware image; any
                                            // other flag is shown as up to date and leaves
                                            // firmwaredata unchanged.
                                            if(responseFlag == 1) {
                                                ApiGetFirmwareModel responseFw = response.body().getResponse();
                                                firmwaredata = Base64.decode(responseFw.getFirmware(), Base64.DEFAULT);

                                                // Splits on runs of dots and b, so "1.2.3b4" gives
                                                // the four parts 1, 2, 3 and 4, parsed below as
                                                // major, minor, rev and beta.
                                                String[] responseFwVersion = responseFw.getVersion().split("[.b]+");

                                                updateFirmwareUpdateBtn("Update to: " + responseFwVersion, true);

                                                // Compares the server version with the node's
                                                // fwVersion...Fake fields; -1 enables the button
                                                // with the server version, 1 and any other result
                                                // disable it with a status label.
                                                int compareVersion = DataStorage.compareVersion(Integer.parseInt(responseFwVersion[0]), Integer.parseInt(responseFwVersion[1]), Integer.parseInt(responseFwVersion[2]), Integer.parseInt(responseFwVersion[3]), info.fwVersionMajorFake, info.fwVersionMinorFake, info.fwVersionRevFake, info.fwVersionBetaFake);
                                                if(compareVersion == -1) {
                                                    String versionTxt = responseFwVersion[0] + "." + responseFwVersion[1] + "." + responseFwVersion[2];
                                                    // A beta of 0 is left out of the label: 1.2.3b0
                                                    // shows as 1.2.3, while 1.2.3b4 stays 1.2.3b4.
                                                    if(Integer.parseInt(responseFwVersion[3]) != 0) {
                                                        versionTxt += "b" + responseFwVersion[3];
                                                    }
                                                    updateFirmwareUpdateBtn("Update to: " + versionTxt, true);
                                                }
                                                else if(compareVersion == 1) {
                                                    updateFirmwareUpdateBtn("Node has newer firmware than app", false);
                                                }
                                                else {
                                                    updateFirmwareUpdateBtn("Node is up-to-date", false);
                                                }
                                            }
                                            else {
                                                updateFirmwareUpdateBtn("Node is up-to-date", false);
                                            }
                                        } else {
                                            // An unsuccessful HTTP reply shows code 1; onFailure,
                                            // where no reply arrived, shows code 2.
                                            setErrorText(true, "Code 1: Invalid server response");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ApiGetFirmwareResponseModel> call, Throwable t) {
                                        setErrorText(true, "Code 2: No answer from server");
                                    }
                                });
                            }
                            else {
                                Toast.makeText(getActivity(), "No internet connection.\nPlease check your network settings.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "Unsupported version! Update your node and your app to the latest versions.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "No response from device", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows errorText only when showError is true and the text is non-empty, otherwise hides the
     * view; errorText is only dereferenced when showError is true, so a hiding call may pass null.
     */
    private void setErrorText(boolean showError, String errorText) {
        if(showError && !errorText.equals("")) {
            txtViewErrorText.setText(errorText);
            txtViewErrorText.setVisibility(View.VISIBLE);
        }
        else {
            txtViewErrorText.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the button with the accent tint or disables it with the disabled tint, then sets its
     * label. Below API 23 the support tint with ContextCompat is used, because
     * Context.getColorStateList exists only from API 23.
     */
    public void updateFirmwareUpdateBtn(String newText, boolean isActive) {
        Log.d(TAG, "update firmware update btn");

        if(isActive) {
            if (Build.VERSION.SDK_INT < 23) {
                btnUploadFirmware.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
            } else {
                btnUploadFirmware.setBackgroundTintList(getContext().getColorStateList(R.color.colorAccent));
            }
            btnUploadFirmware.setEnabled(true);
        }
        else {
            if (Build.VERSION.SDK_INT < 23) {
                btnUploadFirmware.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccentDisabled));
            } else {
                btnUploadFirmware.setBackgroundTintList(getContext().getColorStateList(R.color.colorAccentDisabled));
            }
            btnUploadFirmware.setEnabled(false);
        }
        btnUploadFirmware.setText(newText);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stops the upload only when the fragment was showing and is now being hidden.
        if(isVisible() && !isVisibleToUser) {
            Log.d(TAG, "Not visible anymore, stop data write task");
            stopDataWriteTask();
        }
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
     * Runs the upload off the UI thread; the frame sizes are fixed in onPreExecute, doInBackground
     * returns a result code, and onPostExecute turns that code into a message.
     */
    private class DataWriteTask extends AsyncTask<Void, Integer, Integer> {
        private byte[] file;
        private int fileSize;
        private int crc16;
        private int nrOfBlocks;
        private int currBlockNr;
        private byte[] txData;
        private long startTime;
        private int txDataSize;

        private String fileName;

        public DataWriteTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            file = firmwaredata;
            fileSize = file.length;
            // Example: a 130-byte image gives ceil(130 / 62) = 3 blocks and txDataSize 130 + 3 * 2
            // = 136 framed bytes, which the speed figure uses.
            nrOfBlocks = (int) Math.ceil((float) fileSize / 62);
            txDataSize = fileSize + nrOfBlocks * 2;
            // The CRC16 covers the raw image, not the framed blocks, and is sent with the size
            // before any block.
            crc16 = NfcHandler.generateChecksumCRC16(file, file.length);
            // onPreExecute runs on the UI thread inside execute(), so taskBusy is already true
            // when the next click is handled.
            synchronized (lock) {
                taskBusy = true;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int returnValue;

            Log.i(TAG, "Begin upload: ----------------------------------------------------------------------------------");
            if (((MainActivity) getActivity()).getTag() != null) {
                NfcHandler nfcHandler = ((MainActivity) getActivity()).getNfcHandler();

                if (nfcHandler.isConnected()) {
                    Log.i(TAG, "Tag is connected");
                    // Announces the upload size and CRC first; if the node does not accept, no
                    // block is sent.
                    if(!nfcHandler.requestSectionWrite(fileSize, crc16)) {
                        returnValue = 1; //Request failed
                    }
                    else {
                        // Timing starts only once the section request has been accepted.
                        startTime =  System.currentTimeMillis();
                        txData = new byte[NfcHandler.COMMAND_SIZE];

                        for(currBlockNr = 0 ; currBlockNr < nrOfBlocks ; currBlockNr++) {
                            // Checked before each block, so cancel(true) or a lost tag ends the
                            // loop between blocks with code 4.
                            if(isCancelled() || !nfcHandler.isConnected()) {
                                returnValue = 4; //Stopped
                                return returnValue;
                            }

                            // The block number goes in little-endian order: block 300 (0x012C)
                            // gives bytes 0x2C then 0x01.
                            txData[0] = (byte) (currBlockNr & 0xFF);
                            txData[1] = (byte) ((currBlockNr >> 8) & 0xFF);
                            // Copies up to 62 bytes from offset block * 62; in the 130-byte
                            // example, block 2 copies min(62, 130 - 124) = 6 bytes.
                            System.arraycopy(file, currBlockNr * 62, txData, 2, Math.min(62, file.length - (currBlockNr * 62)));

                            // Waits up to 10000 ms for the node to have read the previous block
                            // before the buffer is written again.
                            if(!nfcHandler.waitForDataRead(10000)) {
                                returnValue = 2; //Data write failed
                                return returnValue;
                            }

                            Log.d("Firmware", "Start writing block: " + currBlockNr);
                            if(!nfcHandler.writeBlock(txData, true)) {
                                returnValue = 2; //Data write failed
                                return returnValue;
                            }

                            // Publishes the 1-based count of blocks written so far.
                            publishProgress(new Integer[]{currBlockNr + 1});
                        }

                        // After the last block the node reports the outcome: -1 means no reply, 1
                        // means a CRC mismatch, and any other value counts as success.
                        int result = nfcHandler.getSectionWriteResponse();
                        if(result == -1) {
                            returnValue = 5; //No response
                            return returnValue;
                        }
                        else if(result == 1) {
                            returnValue = 3; //CRC check failed
                            return returnValue;
                        }
                        else {
                            returnValue = 0; //Succeeded
                        }
                    }
                }
                else {
                    Log.i(TAG, "Not connected with tag");
                    returnValue = 1; //Request failed
                }
            }
            else {
                Log.i(TAG, "No tag available");
                returnValue = 1; //Request failed
            }

            return returnValue;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Example: 2 of 3 blocks gives round(2 * 33.33) = 67%.
            int progress = Math.round(values[0] * (100.0f / nrOfBlocks));
            txtViewInfoUpload.setText("Progress: " + progress + "%\nBlock written: " + values[0] + "/" + nrOfBlocks + "\n\n");
        }

        @Override
        protected void onPostExecute(Integer returnValue) {
            long timeDiff = System.currentTimeMillis() - startTime;
            int speed = 0;
            if(timeDiff != 0) {
                // Speed counts framed bytes, headers included: 136 bytes in 2000 ms gives 68
                // bytes/sec. A zero duration leaves speed at 0.
                speed = (int)(txDataSize / (timeDiff / 1000.0));
            }

            // Clears the screen flag and the busy flag before showing the outcome, so another
            // upload can start right away.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            synchronized (lock) {
                taskBusy = false;
            }

            switch (returnValue) {
                case 0: //Succeeded
                    txtViewInfoUpload.append("Upload succeeded!\n\n");
                    txtViewInfoUpload.append("Duration: " + timeDiff / 1000 + " seconds\n");
                    txtViewInfoUpload.append("Speed: " + speed + " bytes/sec\n\n");

                    // Only a successful upload makes the node reboot.
                    NfcHandler nfcHandler = ((MainActivity)getActivity()).getNfcHandler();
                    if(nfcHandler != null) {
                        nfcHandler.rebootDevice();
                    }
                    txtViewInfoUpload.append("Device rebooted");
                    break;
                case 1: //Request failed
                    txtViewInfoUpload.append("Requesting failed");
                    break;
                case 2: //Data write failed
                    txtViewInfoUpload.append("Uploading failed");
                    break;
                case 3: //CRC failed
                    txtViewInfoUpload.append("CRC not valid, data corrupt");
                    break;
                case 4: //Stopped
                    txtViewInfoUpload.append("Uploading interrupted");
                    break;
                case 5: //No Response
                    txtViewInfoUpload.append("No response from node");
                    break;
                default:
                    break;
            }
        }
    }

    private void startDataWriteTask(String filename) {
        dataWriteTask = new DataWriteTask(filename);
        dataWriteTask.execute();
    }

    /**
     * Cancels the last started task and resets taskBusy here, because a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute and would never clear it. If no task was ever started,
     * nothing happens.
     */
    private void stopDataWriteTask() {
        synchronized (lock) {
            if (dataWriteTask != null) {
                dataWriteTask.cancel(true);
                taskBusy = false;
                txtViewInfoUpload.append("Uploading interrupted");
            }
        }
    }

    /**
     * Read under lock because taskBusy is changed both by the task's callbacks and by
     * stopDataWriteTask.
     */
    boolean isTaskBusy() {
        synchronized (lock) {
            return taskBusy;
        }
    }
}
