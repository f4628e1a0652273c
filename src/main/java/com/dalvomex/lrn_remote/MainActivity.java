/*
 * Hosts a tab pager whose page count follows the page_titles array, and receives NfcA tag
 * discoveries while in the foreground. Each tap closes the previous NfcHandler, makes a new one
 * for the tag and, on a background thread, reads the node's NDEF info. It then asks the server for
 * the node's keys through the shared DeviceCommunicationInfo singleton and hands the encryption
 * keys and password to the handler. Pages reach the current tag and handler through getTag and
 * getNfcHandler. Foreground dispatch is turned on in onResume and off in onPause.
 */
package com.dalvomex.lrn_remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalvomex.lrn_remote.models.DeviceCommunicationInfo;
import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;

/**
 * The launcher: the pages Info, Settings, Firmware, Batch update and Info details, and the node
 * that was tapped last, which every page talks to.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Stays null on a device without NFC, and then onResume and onPause skip foreground dispatch.
     */
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent;
    private IntentFilter[] filters;
    private String[][] techLists;

    /**
     * Both this field and nfcHandler are set on the tag thread in onNewIntent and read by the
     * pages through the getters, so both are null until the first tap.
     */
    private Tag tag = null;
    private NfcHandler nfcHandler = null;
    /**
     * The same instance across taps, so the server URL and keys of the last node stay in it.
     */
    private DeviceCommunicationInfo deviceCommunicationInfo = DeviceCommunicationInfo.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final String[] pageTitles = getResources().getStringArray(R.array.page_titles);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return InfoFragment.newInstance();
                    case 1: return SettingsFragment.newInstance();
                    case 2: return FirmwareFragment.newInstance();
                    case 3: return BatchUpdateFragment.newInstance();
                    // Any position past 3 gives an InfoDetailsFragment.
                    default: return InfoDetailsFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return pageTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The title index comes from the same array as getCount, so every position the
                // pager asks for is within it.
                return pageTitles[position];
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // As in BatchUpdateActivity: tags reach onNewIntent on this instance
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
        // The filter and tech list together match only tags that offer NfcA through
        // ACTION_TECH_DISCOVERED.
        filters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
        techLists = new String[][] { new String[] { NfcA.class.getName() } };
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // NfcAdapter accepts foreground dispatch only from a resumed activity, which is why it
            // is enabled here and disabled in onPause.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Any other intent delivered to this single-top instance is ignored.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            return;
        }

        // The NFC transceive calls and the blocking key lookup run off the UI thread
        new Thread(new Runnable() {
            public void run() {
                Tag newTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The old handler is closed before it is replaced, so a second tap does not leave
                // the first connection open.
                if ((nfcHandler != null) && nfcHandler.isConnected()) {
                    nfcHandler.close();
                }
                nfcHandler = new NfcHandler(newTag);
                tag = newTag;
                determineAesKeys();
            }
        }).start();
    }

    /**
     * Reads the node's NDEF info and gets its keys from the server, as BatchUpdateActivity does.
     */
    private void determineAesKeys() {
        // The new handler may report no connection, for example when the tag left the field, and
        // then no keys are set.
        if (!nfcHandler.isConnected()) {
            return;
        }
        NfcHandler.NdefInfo ndefInfo = nfcHandler.readNdefInfo();
        if (ndefInfo == null) {
            Log.i(TAG, "Read device info failed");
            return;
        }
        // Tapping the same node again keeps the stored URL, while a different DevEUI, or no URL
        // yet, takes the one from the NDEF info.
        if ((deviceCommunicationInfo.url == null) || (!ndefInfo.devEui.equals(deviceCommunicationInfo.getDevEUI()))) {
            deviceCommunicationInfo.url = ndefInfo.url;
        }

        // The two server flags tested next are read only after this call returns.
        deviceCommunicationInfo.getKeyFromServerByNFCKey(ndefInfo.devEui, ndefInfo.key);

        // only if the server knows the device and NFC access is enabled
        if (!deviceCommunicationInfo.getServerUnknownDevice() && !deviceCommunicationInfo.getServerNfcDisabled()) {
            // The IV is the DevEUI padded with zeros to 16 bytes
            byte[] devEui = new byte[16];
            byte[] devEuiBytes = BytesConverter.hexStringToByteArray(ndefInfo.devEui);
            // A 16-character hex DevEUI decodes to 8 bytes, so bytes 8 to 15 of the IV stay zero.
            System.arraycopy(devEuiBytes, 0, devEui, 0, devEuiBytes.length);
            nfcHandler.setEncryptionKeys(BytesConverter.hexStringToByteArray(deviceCommunicationInfo.getConfigKey()), devEui);

            // The password bytes are passed in reversed order
            byte[] passwordBytes = BytesConverter.hexStringToByteArray(deviceCommunicationInfo.getNfcPassword());
            // The password must decode to at least 4 bytes and only the first four are used, so
            // hex 11223344 is sent as 44 33 22 11.
            nfcHandler.setPassword(new byte[] {passwordBytes[3], passwordBytes[2], passwordBytes[1], passwordBytes[0]});
        }
    }

    public Tag getTag() {
        return tag;
    }

    public NfcHandler getNfcHandler() {
        return nfcHandler;
    }

    /**
     * Shows the dialog at once, so it must be called on the UI thread, as Android dialogs require.
     */
    public void showDeviceLockedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Node is locked")
                .setMessage("NFC access to this node is disabled on the server.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
