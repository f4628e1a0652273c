package com.dalvomex.lrn_remote;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.DeviceSettingsLogModel;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.SettingsLogEntryType;
import com.dalvomex.lrn_remote.start.AppStart;
import com.dalvomex.lrn_remote.stubs.NodeStub;
import com.dalvomex.lrn_remote.util.BytesConverter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BatchUpdateTest extends AppTestBase {
    /**
     * A second DevEUI, which the first test adds to the server beside EUI.
     */
    private static final String EUI_2 = "70B3D57ED0001A2C";

    /** Opens the screen; its search pulse never ends, so frames run only as the clock goes on. */
    private static ActivityController<BatchUpdateActivity> screen(Intent intent) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(BatchUpdateActivity.class, intent).setup();
    }

    /** The form on the Batch update page with the measurement interval and the App Key checked. */
    private Intent startFromThePage() {
        controller = AppStart.launch();
        View form = page(3, BatchUpdateFragment.class);
        // Checks the measurement interval and the App Key and fills in the interval, while the App
        // EUI text is typed with its box left unchecked.
        click(form, R.id.batchUpdateCbOverwriteMeasureIntervalSetting);
        ((EditText) form.findViewById(R.id.txtBatchUpdateMeasureInterval)).setText("42");
        click(form, R.id.batchUpdateCbOverwriteAppKeySetting);
        ((EditText) form.findViewById(R.id.txtBatchUpdateAppEui)).setText("not checked, not sent");
        click(form, R.id.btnStartBatchUpdate);
        // Robolectric only records the started activity, so the test gets the intent and starts
        // the screen itself.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static void waitForResult(BatchUpdateActivity screen) throws InterruptedException {
        // The result view turns visible for both a success and a warning, so the icon tells the
        // two apart.
        waitFor(() -> screen.findViewById(R.id.batchUpdateSucceeded).getVisibility() == View.VISIBLE);
    }

    private static int shownIcon(BatchUpdateActivity screen) {
        // Gives the drawable resource the icon was made from, such as green_ok or warning.
        return shadowOf(((ImageView) screen.findViewById(R.id.batchUpdateSucceeded)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aBatchOfTwoNodesGetsTheCheckedSettingsUnderOneBatchId() throws Exception {
        // An earlier batch row with id 7 is stored first, so the new batch has to take id 8, as
        // checked below.
        DeviceSettingsLogModel earlier = new DeviceSettingsLogModel();
        earlier.type = SettingsLogEntryType.BATCH;
        earlier.batchId = 7;
        new DeviceSettingsLogDbAdapter(RuntimeEnvironment.getApplication()).insert(earlier.getContentValuesObj());
        server.addNode(EUI_2, NFC_KEY, PASSWORD, CONFIG_KEY);
        NodeStub second = new NodeStub(EUI_2, NFC_KEY, PASSWORD, CONFIG_KEY, 1, 2, 3, 0);
        // A copy of the node's settings bytes before the update, for the comparison at the end.
        byte[] before = node.settings.clone();

        Intent intent = startFromThePage();
        assertEquals(BatchUpdateActivity.class.getName(), intent.getComponent().getClassName());
        BatchUpdateActivity.BatchUpdateConfiguration configuration = (BatchUpdateActivity.BatchUpdateConfiguration)
                intent.getSerializableExtra(BatchUpdateActivity.INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION);
        // Only the checked fields are set: 42 for the interval and key generation, while the typed
        // App EUI and every other field stay null.
        assertEquals(Short.valueOf((short) 42), configuration.measureInterval);
        assertTrue(configuration.appKeyGenerate);
        assertNull(configuration.appEui);
        assertNull(configuration.enableLora);
        assertNull(configuration.ackInterval);
        assertNull(configuration.numberOfRetries);

        ActivityController<BatchUpdateActivity> screenController = screen(intent);
        BatchUpdateActivity screen = screenController.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batchUpdateSearchIndication).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batchUpdateWaitingForDevice).getVisibility());

        // Tapping a node, waiting for the green result and checking byte 25 is repeated for both
        // nodes. Marking the node absent and running the clock 600 ms must then bring back the
        // search view and hide the result, ready for the next node.
        for (NodeStub tapped : new NodeStub[] {node, second}) {
            AppStart.tap(screenController, tapped.tag());
            waitForResult(screen);
            assertEquals(R.drawable.green_ok, shownIcon(screen));
            assertEquals(42, tapped.settings[25]);
            tapped.present = false;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.batchUpdateSearchIndication).getVisibility());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.batchUpdateSucceeded).getVisibility());
        }

        // Unchecked settings stay as the node had them, the App Key is new for each node
        byte[] key = Arrays.copyOfRange(node.settings, 9, 25);
        // The written App Key differs both from the node's earlier key and from the key given to
        // the second node.
        assertFalse(Arrays.equals(Arrays.copyOfRange(before, 9, 25), key));
        assertFalse(Arrays.equals(Arrays.copyOfRange(second.settings, 9, 25), key));
        // Patching the expected interval byte and the 16 key bytes at 9 to 24 into the earlier
        // copy must give exactly the node's bytes, so nothing unchecked changed.
        before[25] = 42;
        System.arraycopy(key, 0, before, 9, 16);
        assertTrue(Arrays.equals(before, node.settings));

        ArrayList<DeviceSettingsLogModel> logged = new DeviceSettingsLogDbAdapter(screen).query(SettingsLogEntryType.BATCH);
        // Three rows: the earlier one and one per node, newest first, since the second node is at
        // index 0.
        assertEquals(3, logged.size());
        assertEquals(EUI_2, logged.get(0).devEUI);
        assertEquals(EUI, logged.get(1).devEUI);
        assertEquals(Integer.valueOf(8), logged.get(0).batchId);
        assertEquals(Integer.valueOf(8), logged.get(1).batchId);
        // The logged App Key is the hex text of the bytes the node received.
        assertEquals(BytesConverter.ByteArrayToHexString(key), logged.get(1).appKey);
        assertNotEquals(logged.get(0).appKey, logged.get(1).appKey);
        assertEquals(Integer.valueOf(42), logged.get(0).measureInterval);
    }

    @Test
    public void theFormStartsOnlyWhenEveryCheckedFieldIsValid() {
        controller = AppStart.launch();
        View form = page(3, BatchUpdateFragment.class);
        View appEui = form.findViewById(R.id.txtBatchUpdateAppEui);
        // The App EUI field stays hidden until its box is checked.
        assertEquals(View.INVISIBLE, appEui.getVisibility());
        click(form, R.id.batchUpdateCbOverwriteAppEuiSetting);
        assertEquals(View.VISIBLE, appEui.getVisibility());

        ((EditText) appEui).setText("70B3D57ED000000");
        assertEquals(View.VISIBLE, form.findViewById(R.id.txtSettingsAppEUIValidationError).getVisibility());
        click(form, R.id.btnStartBatchUpdate);
        assertEquals("Settings not valid!", toast());
        ((EditText) appEui).setText("70B3D57ED0000001");
        assertEquals(View.GONE, form.findViewById(R.id.txtSettingsAppEUIValidationError).getVisibility());
        // An ack interval checked but left empty also blocks the start.
        click(form, R.id.batchUpdateCbOverwriteAckIntervalSetting);
        click(form, R.id.btnStartBatchUpdate);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // A number out of its range, or too large for an int, stops the start too
        click(form, R.id.batchUpdateCbOverwriteAckIntervalSetting);
        click(form, R.id.batchUpdateCbOverwriteMeasureIntervalSetting);
        // 40000 is outside the interval's range, and 4294967296 is 2^32, past the int range; each
        // shows the error and starts nothing.
        for (String text : new String[] {"40000", "4294967296"}) {
            ((EditText) form.findViewById(R.id.txtBatchUpdateMeasureInterval)).setText(text);
            assertEquals(text, View.VISIBLE, form.findViewById(R.id.txtSettingsMeasureIntervalValidationError).getVisibility());
            click(form, R.id.btnStartBatchUpdate);
            assertNull(text, shadowOf(controller.get()).getNextStartedActivity());
        }
        click(form, R.id.batchUpdateCbOverwriteMeasureIntervalSetting);
        // With the ack interval and measurement interval unchecked again, only the valid App EUI
        // remains, so the form starts.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.txtBatchUpdateAckInterval).getVisibility());
        click(form, R.id.btnStartBatchUpdate);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("70B3D57ED0000001", ((BatchUpdateActivity.BatchUpdateConfiguration)
                intent.getSerializableExtra(BatchUpdateActivity.INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION)).appEui);
    }

    @Test
    public void theScreenWaitsForANetworkAndWarnsOfANodeItCannotUpdate() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored once the offline start has been
        // checked.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes AppStatus report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<BatchUpdateActivity> screenController = screen(startFromThePage());
        BatchUpdateActivity screen = screenController.get();
        // Offline, the screen shows the no-network view instead of searching.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batchUpdateNoNetworkView).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.batchUpdateSearchIndication).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back, the start button begins the search.
        click(screen.getWindow().getDecorView(), R.id.batchUpdateStartBtn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batchUpdateSearchIndication).getVisibility());
        // A node with protocol version 2 gets the warning icon and message, and its interval byte
        // keeps its earlier value 10.
        node.protocolVersion = 2;
        AppStart.tap(screenController, node.tag());
        waitForResult(screen);
        assertEquals(R.drawable.warning, shownIcon(screen));
        assertEquals("Batch update failed(8)", ((TextView) screen.findViewById(R.id.batchUpdateSucceededMsg)).getText().toString());
        assertEquals(10, node.settings[25]);
    }
}
