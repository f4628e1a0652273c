/*
 * Tests use `DeviceSettingsLogDbAdapter` against a Robolectric application. Before each test, the
 * static database helper is reset and a new adapter is opened, so every test starts from an empty
 * log. `insert` fills a minimal model, runs it through `getContentValuesObj`, and returns the row
 * id. The tests cover queries by type and in total (both newest first), the highest batch id with
 * its default, the CSV header and row format, and `clearAll`.
 */
package com.dalvomex.lrn_remote.database;

import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.DeviceSettingsLogModel;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.SettingsLogEntryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsLogDbAdapterTest {
    private DeviceSettingsLogDbAdapter adapter;

    @Before
    public void openDatabase() throws Exception {
        // The static `instance` field is cleared by reflection, so the helper is created again for
        // this test's application rather than kept from an earlier test.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        adapter = new DeviceSettingsLogDbAdapter(RuntimeEnvironment.getApplication());
    }

    /**
     * Fields not set here are stored as their model defaults. The returned value is whatever
     * `insert` gives back for the new row.
     */
    private long insert(SettingsLogEntryType type, Integer batchId, String devEui) {
        DeviceSettingsLogModel model = new DeviceSettingsLogModel();
        model.type = type;
        model.batchId = batchId;
        model.devEUI = devEui;
        model.enableLora = true;
        model.measureInterval = 10;
        return adapter.insert(model.getContentValuesObj());
    }

    @Test
    public void insertAndQueryByType() {
        // A positive result shows that the row was written.
        assertTrue(insert(SettingsLogEntryType.SINGLE, null, "A1") > 0);
        insert(SettingsLogEntryType.BATCH, 4, "B1");
        insert(SettingsLogEntryType.BATCH, 4, "B2");

        ArrayList<DeviceSettingsLogModel> single = adapter.query(SettingsLogEntryType.SINGLE);
        assertEquals(1, single.size());
        assertEquals("A1", single.get(0).devEUI);
        assertNull(single.get(0).batchId);
        assertTrue(single.get(0).enableLora);
        assertEquals(Integer.valueOf(10), single.get(0).measureInterval);

        ArrayList<DeviceSettingsLogModel> batch = adapter.query(SettingsLogEntryType.BATCH);
        assertEquals(2, batch.size());
        // Within a type, the later insert "B2" comes first.
        assertEquals("B2", batch.get(0).devEUI);
        assertEquals(Integer.valueOf(4), batch.get(0).batchId);
        assertEquals(3, adapter.query().size());
        // The untyped query also returns every row, newest first.
        assertEquals("B2", adapter.query().get(0).devEUI);
    }

    @Test
    public void lastBatchIdIsTheHighestStoredOrOneWhenEmpty() {
        // An empty log reports 1, not null or 0.
        assertEquals(Integer.valueOf(1), adapter.getLastBatchId());
        insert(SettingsLogEntryType.BATCH, 3, "B1");
        insert(SettingsLogEntryType.BATCH, 12, "B2");
        insert(SettingsLogEntryType.SINGLE, null, "A1");
        insert(SettingsLogEntryType.BATCH, 5, "B3");
        // The highest id (12) wins over the most recent one (5). The single entry with a null
        // batch id does not count.
        assertEquals(Integer.valueOf(12), adapter.getLastBatchId());
    }

    @Test
    public void csvColumnsFollowTheHeaderAndClearAllEmptiesTheLog() {
        DeviceSettingsLogModel model = new DeviceSettingsLogModel();
        model.snr = "1200004711";
        model.devEUI = "70B3D57ED0001A2B";
        model.updated = "2026-12-13 10:00:00";
        model.fwVersion = "1.2.3b1";
        model.enableLora = false;
        model.appEui = "70B3D57ED0000001";
        model.appKey = "00112233445566778899AABBCCDDEEFF";
        model.measureInterval = 10;
        model.ackInterval = 5;
        model.numberOfEntries = 3;
        // The header separates names with ", " while rows use a bare ",". The column order is the
        // same in both.
        assertEquals("Snr, DevEUI, Updated, Firmware, Lora, AppEUI, AppKey, Measurement interval, Ack interval, Number of entries",
                DeviceSettingsLogModel.getCsvHeader());
        // The LoRa flag is written as "false". Type and batch id are not columns.
        assertEquals("1200004711,70B3D57ED0001A2B,2026-12-13 10:00:00,1.2.3b1,false,70B3D57ED0000001,00112233445566778899AABBCCDDEEFF,10,5,3",
                model.toCsvFormat());

        adapter.insert(model.getContentValuesObj());
        insert(SettingsLogEntryType.BATCH, 2, "B1");
        adapter.clearAll();
        assertEquals(0, adapter.query().size());
        // After clearing, the batch id falls back to its empty-log value of 1.
        assertEquals(Integer.valueOf(1), adapter.getLastBatchId());
    }
}
