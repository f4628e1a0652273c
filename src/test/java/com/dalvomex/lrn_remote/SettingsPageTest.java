/*
 * Tests cover the Settings page: reading settings from the node into input fields, editing them,
 * and saving them back. Saving writes the node's settings bytes and adds a history entry, which
 * `UpdateHistoryActivity` then lists. Each input has a paired error view. Input text is coloured
 * as an error and the error view is shown while the value is out of range, and Save stays disabled
 * until all five fields are valid. Reading stops with a toast when the node's protocol version is
 * unsupported or there is no network. For a node whose NFC access the server has disabled, reading
 * also shows a dialog.
 */
package com.dalvomex.lrn_remote;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;
import com.dalvomex.lrn_remote.start.AppStart;
import com.dalvomex.lrn_remote.stubs.NodeStub;
import com.dalvomex.lrn_remote.util.BytesConverter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsPageTest extends AppTestBase {
    /**
     * The key is 32 hex characters, which is 16 bytes. That matches the slice of the node's
     * settings checked after saving.
     */
    private static final String NEW_KEY = "00112233445566778899AABBCCDDEEFF";

    private static EditText field(View page, int id) {
        return page.findViewById(id);
    }

    @Test
    public void readEditAndSaveSettingsAndLogThem() throws Exception {
        launchAndTap();
        View settings = page(1, SettingsFragment.class);
        click(settings, R.id.btnReadSettings);
        assertEquals("Settings read!", toast());
        assertTrue(((CheckBox) settings.findViewById(R.id.cbEnableLora)).isChecked());
        assertEquals("70B3D57ED0000001", field(settings, R.id.txtSettingsAppEui).getText().toString());
        assertEquals("10848E964C4ACEC7E8816698A5A5ACAD", field(settings, R.id.txtSettingsAppKey).getText().toString());
        assertEquals("10", field(settings, R.id.txtSettingsMeasureInterval).getText().toString());
        assertEquals("5", field(settings, R.id.txtSettingsAckInterval).getText().toString());
        assertEquals("3", field(settings, R.id.txtSettingsNumberOfRetries).getText().toString());
        assertTrue(settings.findViewById(R.id.btnSaveSettings).isEnabled());

        field(settings, R.id.txtSettingsAppKey).setText(NEW_KEY);
        field(settings, R.id.txtSettingsMeasureInterval).setText("20");
        field(settings, R.id.txtSettingsNumberOfRetries).setText("7");
        click(settings, R.id.btnSaveSettings);
        assertEquals("Settings saved!", toast());
        // In the node's settings bytes, the app key sits at offsets 9 to 24. The end index 25 of
        // `copyOfRange` is exclusive.
        assertEquals(NEW_KEY, BytesConverter.ByteArrayToHexString(Arrays.copyOfRange(node.settings, 9, 25)));

        // "99" is typed but not saved. Reading it back as "20" shows that Read overwrites the
        // fields from the node.
        field(settings, R.id.txtSettingsMeasureInterval).setText("99");
        click(settings, R.id.btnReadSettings);
        assertEquals("20", field(settings, R.id.txtSettingsMeasureInterval).getText().toString());
        assertEquals("7", field(settings, R.id.txtSettingsNumberOfRetries).getText().toString());

        // A freshly built history activity reads the log, so the one save above gives exactly one
        // row.
        UpdateHistoryActivity history = Robolectric.buildActivity(UpdateHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.batchUpdateHistoryListview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // A single update has no batch id, and the list shows it as "-".
        assertEquals("-", ((TextView) row.findViewById(R.id.updateHistoryListItemBatchId)).getText().toString());
        assertEquals("1200004711", ((TextView) row.findViewById(R.id.updateHistoryListItemSnr)).getText().toString());
        assertEquals(EUI, ((TextView) row.findViewById(R.id.updateHistoryListItemDevEUI)).getText().toString());
        assertEquals(NEW_KEY, ((TextView) row.findViewById(R.id.updateHistoryListItemAppKey)).getText().toString());
        assertEquals("20", ((TextView) row.findViewById(R.id.updateHistoryListItemMeasurementInt)).getText().toString());
        assertEquals("1.2.3", ((TextView) row.findViewById(R.id.updateHistoryListItemFwVersion)).getText().toString());
        assertEquals(DeviceSettingsLogDbAdapter.SettingsLogEntryType.SINGLE,
                new DeviceSettingsLogDbAdapter(history).query().get(0).type);
    }

    @Test
    public void eachFieldIsCheckedAgainstItsBoundsAndSaveWaitsForAll() {
        controller = AppStart.launch();
        View settings = page(1, SettingsFragment.class);
        View save = settings.findViewById(R.id.btnSaveSettings);
        // Each row pairs an input with the view that shows its validation error, in the same order
        // as `invalid` and `valid`.
        int[][] fields = {
                {R.id.txtSettingsAppEui, R.id.txtSettingsAppEUIValidationError},
                {R.id.txtSettingsAppKey, R.id.txtSettingsAppKeyValidationError},
                {R.id.txtSettingsMeasureInterval, R.id.txtSettingsMeasureIntervalValidationError},
                {R.id.txtSettingsAckInterval, R.id.txtSettingsAckIntervalValidationError},
                {R.id.txtSettingsNumberOfRetries, R.id.txtSettingsNumberOfRetriesValidationError}};
        // Examples of out-of-range values: the EUIs have 15 and 17 hex characters against 16, and
        // the key has 31 against 32. "4294967296" is 2^32, beyond both the int range and the
        // unsigned 32-bit range. The ack interval accepts 0, where the measure interval does not.
        // Retries accept only 2 to 7.
        String[][] invalid = {{"70B3D57ED000000", "70B3D57ED00000012"}, {NEW_KEY.substring(1)}, {"0", "256", "", "4294967296"}, {"256", "", "4294967296"}, {"1", "8", "4294967296"}};
        String[][] valid = {{"70B3D57ED0000001"}, {NEW_KEY}, {"1", "255"}, {"0", "255"}, {"2", "7"}};
        int errorColour = ContextCompat.getColor(settings.getContext(), R.color.colorValidationError);
        int textColour = ContextCompat.getColor(settings.getContext(), R.color.colorTextDefault);

        // All fields are empty on a fresh launch, so Save starts disabled.
        assertFalse(save.isEnabled());
        for (int f = 0; f < fields.length; f++) {
            EditText input = field(settings, fields[f][0]);
            View error = settings.findViewById(fields[f][1]);
            for (String text : invalid[f]) {
                input.setText(text);
                assertEquals(text, errorColour, input.getCurrentTextColor());
                assertEquals(text, View.VISIBLE, error.getVisibility());
                // Any single invalid field keeps Save disabled.
                assertFalse(save.isEnabled());
            }
            for (String text : valid[f]) {
                input.setText(text);
                assertEquals(text, textColour, input.getCurrentTextColor());
                assertEquals(text, View.GONE, error.getVisibility());
            }
            // Save is enabled only once the last field is valid too
            assertEquals(f == fields.length - 1, save.isEnabled());
        }
        // Making an earlier field invalid again disables Save, even though all the others stay
        // valid.
        field(settings, R.id.txtSettingsAckInterval).setText("300");
        assertFalse(save.isEnabled());
    }

    @Test
    public void readSettingsStopsOfflineForALockedNodeAndForAnotherProtocol() throws Exception {
        // Protocol version 2 is rejected, and the fields are left empty.
        node.protocolVersion = 2;
        MainActivity activity = launchAndTap();
        View settings = page(1, SettingsFragment.class);
        click(settings, R.id.btnReadSettings);
        assertEquals("Unsupported version! Update your node and your app to the latest versions.", toast());
        assertEquals("", field(settings, R.id.txtSettingsAppEui).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so it can be restored, letting the locked-node case below run
        // online.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(settings, R.id.btnReadSettings);
        assertEquals("No internet connection.\nPlease check your network settings.", toast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        NodeStub locked = new NodeStub("700A4B852CDFC457", "NFCKEY02", PASSWORD, CONFIG_KEY, 1, 2, 3, 0);
        // The server knows this second node but has NFC disabled for it. `AppStart.tap` then
        // presents its tag to the same running activity.
        server.addNode(locked.devEui, locked.nfcKey, PASSWORD, CONFIG_KEY);
        server.setNfcEnabled(locked.devEui, false);
        AppStart.tap(controller, locked.tag());
        click(settings, R.id.btnReadSettings);
        assertEquals("Node is locked", toast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("NFC access to this node is disabled on the server.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The locked node fills no fields.
        assertEquals("", field(settings, R.id.txtSettingsAppEui).getText().toString());
    }
}
