/*
 * The history activity lists logged settings updates newest first, exports them by mail, and
 * clears them after confirmation. `entry` inserts one log row straight into the database, before
 * the activity is built, and returns the model so the expected CSV lines can be built from it.
 * Each row view is checked field by field. The mail body is compared as a whole. The clear button
 * is tried with cancel and then with confirm, checking the list count and the empty view after
 * each.
 */
package com.dalvomex.lrn_remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.DeviceSettingsLogModel;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.SettingsLogEntryType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateHistoryTest extends AppTestBase {
    /**
     * Only the type, batch id, EUI and LoRa flag vary between entries. Every other column is
     * fixed, so rows are told apart by those four.
     */
    private static DeviceSettingsLogModel entry(SettingsLogEntryType type, Integer batchId, String devEui, boolean lora) {
        DeviceSettingsLogModel model = new DeviceSettingsLogModel();
        model.type = type;
        model.batchId = batchId;
        model.snr = "1200004711";
        model.devEUI = devEui;
        model.updated = "2026-12-13 10:00:00";
        model.fwVersion = "1.2.3";
        model.enableLora = lora;
        model.appEui = "70B3D57ED0000001";
        model.appKey = "00112233445566778899AABBCCDDEEFF";
        model.measureInterval = 10;
        model.ackInterval = 5;
        model.numberOfEntries = 3;
        // The row is written through the application context before the activity exists, so the
        // activity's first query sees it.
        new DeviceSettingsLogDbAdapter(RuntimeEnvironment.getApplication()).insert(model.getContentValuesObj());
        return model;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEntriesNewestFirstExportsThemAndClearsAfterConfirmation() {
        DeviceSettingsLogModel single = entry(SettingsLogEntryType.SINGLE, null, "70B3D57ED0001A2B", false);
        // This batch entry is inserted second, so a newest-first list puts it at position 0.
        DeviceSettingsLogModel batch = entry(SettingsLogEntryType.BATCH, 4, "70B3D57ED0001A2C", true);
        UpdateHistoryActivity history = Robolectric.buildActivity(UpdateHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.batchUpdateHistoryListview);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("70B3D57ED0001A2C", text(newest, R.id.updateHistoryListItemDevEUI));
        // The batch id is shown as text. The older single entry has no batch id and shows "-".
        assertEquals("4", text(newest, R.id.updateHistoryListItemBatchId));
        assertEquals("LoRa enabled", text(newest, R.id.updateHistoryListItemLoraEnabled));
        assertEquals("2026-12-13 10:00:00", text(newest, R.id.updateHistoryListItemUpdated));
        assertEquals("1200004711", text(newest, R.id.updateHistoryListItemSnr));
        assertEquals("70B3D57ED0000001", text(newest, R.id.updateHistoryListItemAppEUI));
        assertEquals("00112233445566778899AABBCCDDEEFF", text(newest, R.id.updateHistoryListItemAppKey));
        assertEquals("10", text(newest, R.id.updateHistoryListItemMeasurementInt));
        assertEquals("5", text(newest, R.id.updateHistoryListItemAckInt));
        assertEquals("3", text(newest, R.id.updateHistoryListItemNumOfEntries));
        assertEquals("1.2.3", text(newest, R.id.updateHistoryListItemFwVersion));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("-", text(older, R.id.updateHistoryListItemBatchId));
        assertEquals("LoRa disabled", text(older, R.id.updateHistoryListItemLoraEnabled));

        click(history.getWindow().getDecorView(), R.id.update_history_btn_send_email);
        Intent mail = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Export"));
        String header = DeviceSettingsLogModel.getCsvHeader();
        // The body groups entries by type, single section first, whatever order they were inserted
        // in. Each section has the CSV header and one line per entry. The two sections are
        // separated by blank lines.
        assertEquals("Single settings update:\n" + header + "\n" + single.toCsvFormat() + "\n\n\n"
                + "Batch settings updates:\n" + header + "\n" + batch.toCsvFormat() + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));

        View empty = history.findViewById(R.id.list_empty);
        assertEquals(View.GONE, empty.getVisibility());
        // Cancel comes first. If confirm ran first, the later cancel check would see an empty list
        // and could not tell the two buttons apart.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            click(history.getWindow().getDecorView(), R.id.update_history_btn_clear_history);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            // The main looper is run idle so that the work posted by the button click has finished
            // before counting.
            shadowOf(getMainLooper()).idle();
            // Cancelling keeps both rows, and confirming removes them.
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? 2 : 0, list.getAdapter().getCount());
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The database itself is emptied, not just the list shown.
        assertEquals(0, new DeviceSettingsLogDbAdapter(history).query().size());
    }
}
