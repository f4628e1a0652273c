/*
 * Data access for the DeviceSettingsLog table: it defines the schema, a row model that converts to
 * ContentValues and CSV, and methods to insert, read, clear and find the highest batch id. Every
 * instance stores the shared DatabaseHelper singleton in a static field. insert, query and
 * getLastBatchId each open the database from that helper and close it again before returning, so
 * callers hold no connection between calls. The entry type is stored as its enum ordinal and read
 * back by indexing values(), so the order SINGLE, BATCH is part of the stored format.
 */
package com.dalvomex.lrn_remote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;

import java.util.ArrayList;

public class DeviceSettingsLogDbAdapter
{
    /**
     * The log tag is the simple name of DeviceSettingsLogEntry, not the name of this class.
     */
    public static final String TAG = DeviceSettingsLogEntry.class.getSimpleName();

    /**
     * Static, so each new instance overwrites it with the same singleton helper.
     */
    private static DatabaseHelper dbHelper;
    public static SQLiteDatabase db;

    private final Context context;

    /**
     * Stored by ordinal (SINGLE 0, BATCH 1); adding a constant before BATCH would change what
     * existing rows decode to.
     */
    public enum SettingsLogEntryType
    {
        SINGLE,
        BATCH
    }

    public DeviceSettingsLogDbAdapter(Context context)
    {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Because id is an INTEGER PRIMARY KEY, SQLite assigns it when an insert leaves it out; the
     * numberOfRetries column holds the model's numberOfEntries field.
     */
    static final String DATABASE_CREATE =
            "create table " + DeviceSettingsLogEntry.TABLE_NAME + " ("+ //table name
                    DeviceSettingsLogEntry.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    DeviceSettingsLogEntry.COLUMN_TYPE + " INTEGER," +
                    DeviceSettingsLogEntry.COLUMN_SNR + " TEXT," +
                    DeviceSettingsLogEntry.COLUMN_DEVEUI + " TEXT," +
                    DeviceSettingsLogEntry.COLUMN_UPDATED + " TEXT," +
                    DeviceSettingsLogEntry.COLUMN_BATCH_ID + " INTEGER," +
                    DeviceSettingsLogEntry.COLUMN_ENABLE_LORA + " INTEGER," +
                    DeviceSettingsLogEntry.COLUMN_APPEUI + " TEXT," +
                    DeviceSettingsLogEntry.COLUMN_APPKEY + " TEXT," +
                    DeviceSettingsLogEntry.COLUMN_MEASURE_INTERVAL + " INTEGER," +
                    DeviceSettingsLogEntry.COLUMN_ACK_INTERVAL + " INTEGER," +
                    DeviceSettingsLogEntry.COLUMN_NUMBER_OF_RETRIES + " INTEGER," +
                    DeviceSettingsLogEntry.COLUMN_FW_VERSION + " TEXT);";

    public static class DeviceSettingsLogModel
    {
        public Integer id = null;
        /**
         * Defaults to SINGLE; a row is only treated as part of a batch after BATCH is assigned
         * explicitly.
         */
        public DeviceSettingsLogDbAdapter.SettingsLogEntryType type = DeviceSettingsLogDbAdapter.SettingsLogEntryType.SINGLE;
        public String snr = null;
        public String devEUI = null;
        public String updated = null;
        public Integer batchId = null;
        public Boolean enableLora = null;
        public String appEui = null;
        public String appKey = null;
        public Integer measureInterval = null;
        public Integer ackInterval = null;
        public Integer numberOfEntries = null;
        public String fwVersion = null;

        /**
         * The column order matches toCsvFormat, with Firmware fourth after Updated, although the
         * table stores it last; id, type and batchId are left out.
         */
        public static String getCsvHeader()
        {
            return "Snr, DevEUI, Updated, Firmware, Lora, AppEUI, AppKey, Measurement interval, Ack interval, Number of entries";
        }

        public DeviceSettingsLogModel() {}

        /**
         * Copies only the configuration read over NFC, so snr, devEUI, updated, batchId and
         * fwVersion stay null, and a null argument leaves every field at its default. Byte arrays
         * become hex strings through BytesConverter, and the numeric settings are cast to int.
         */
        public DeviceSettingsLogModel(NfcHandler.Settings nfcSettings) {
            if (nfcSettings != null) {
                this.enableLora = nfcSettings.enableLora;
                this.appEui = BytesConverter.ByteArrayToHexString(nfcSettings.appEui);
                this.appKey = BytesConverter.ByteArrayToHexString(nfcSettings.appKey);
                this.measureInterval = (int) nfcSettings.reportMeasureInterval;
                this.ackInterval = (int) nfcSettings.reportAckInterval;
                this.numberOfEntries = (int) nfcSettings.reportNumberOfRetries;
            }
        }

        /**
         * Null fields are left out rather than written as NULL, so SQLite assigns id and leaves
         * those columns NULL. A model from the no-arg constructor still writes type 0, because
         * type defaults to SINGLE. The Boolean enableLora is stored as 1 or 0, which query() turns
         * back into a boolean by comparing it with 0.
         */
        public ContentValues getContentValuesObj()
        {
            ContentValues values = new ContentValues();

            if (this.id != null) values.put(DeviceSettingsLogEntry.COLUMN_ID, this.id);
            if (this.type != null) values.put(DeviceSettingsLogEntry.COLUMN_TYPE, this.type.ordinal());
            if (this.snr != null) values.put(DeviceSettingsLogEntry.COLUMN_SNR, this.snr);
            if (this.devEUI != null) values.put(DeviceSettingsLogEntry.COLUMN_DEVEUI, this.devEUI);
            if (this.updated != null) values.put(DeviceSettingsLogEntry.COLUMN_UPDATED, this.updated);
            if (this.batchId != null) values.put(DeviceSettingsLogEntry.COLUMN_BATCH_ID, this.batchId);
            if (this.enableLora != null) values.put(DeviceSettingsLogEntry.COLUMN_ENABLE_LORA, this.enableLora);
            if (this.appEui != null) values.put(DeviceSettingsLogEntry.COLUMN_APPEUI, this.appEui);
            if (this.appKey != null) values.put(DeviceSettingsLogEntry.COLUMN_APPKEY, this.appKey);
            if (this.measureInterval != null) values.put(DeviceSettingsLogEntry.COLUMN_MEASURE_INTERVAL, this.measureInterval);
            if (this.ackInterval != null) values.put(DeviceSettingsLogEntry.COLUMN_ACK_INTERVAL, this.ackInterval);
            if (this.numberOfEntries != null) values.put(DeviceSettingsLogEntry.COLUMN_NUMBER_OF_RETRIES, this.numberOfEntries);
            if (this.fwVersion != null) values.put(DeviceSettingsLogEntry.COLUMN_FW_VERSION, this.fwVersion);

            return values;
        }

        public String toCsvFormat()
        {
            // String concatenation prints null fields as the text "null"; for example, a model
            // from the NFC constructor starts with "null,null,null,null," followed by its Lora
            // flag.
            String csv = this.snr + ",";
            csv += this.devEUI + ",";
            csv += this.updated + ",";
            csv += this.fwVersion + ",";
            csv += this.enableLora + ",";
            csv += this.appEui + ",";
            csv += this.appKey + ",";
            csv += this.measureInterval + ",";
            csv += this.ackInterval + ",";
            csv += this.numberOfEntries;

            return csv;
        }
    }

    /**
     * Table and column names shared by the schema, ContentValues and cursor lookups; the key
     * column is named "id", not BaseColumns._ID.
     */
    public static class DeviceSettingsLogEntry implements BaseColumns {
        public static final String TABLE_NAME = "DeviceSettingsLog";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SNR = "snr";
        public static final String COLUMN_DEVEUI = "devEUI";
        public static final String COLUMN_UPDATED = "updated";
        public static final String COLUMN_BATCH_ID = "batchId";
        public static final String COLUMN_ENABLE_LORA = "enableLora";
        public static final String COLUMN_APPEUI = "appEui";
        public static final String COLUMN_APPKEY = "appKey";
        public static final String COLUMN_MEASURE_INTERVAL = "measureInterval";
        public static final String COLUMN_ACK_INTERVAL = "ackInterval";
        public static final String COLUMN_NUMBER_OF_RETRIES = "numberOfRetries";
        public static final String COLUMN_FW_VERSION = "fwVersion";
    }

    public void clearAll()
    {
        // Passing "1" as the where clause matches every row and makes delete return the number of
        // rows it removed.
        int i = dbHelper.getWritableDatabase().delete(DeviceSettingsLogDbAdapter.DeviceSettingsLogEntry.TABLE_NAME, "1", null);
        Log.i(TAG, "Removed history: " + i + " rows");
    }

    /**
     * Returns the new row id, or null when the insert fails or throws; the database is closed
     * before returning in both cases.
     */
    public Long insert(ContentValues contentValues)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Long id;

        try
        {
            id = db.insert(DeviceSettingsLogEntry.TABLE_NAME, null, contentValues);
            // db.insert returns -1 on failure; any value of 0 or less becomes null, so callers
            // only need to test for null.
            id = id > 0 ? id : null;
        }
        catch (Exception ex)
        {
            Log.e("Insert", ex.toString());
            db.close();
            id = null;
        }
        finally
        {
            db.close();
        }
        return id;
    }

    public ArrayList<DeviceSettingsLogModel> query()
    {
        // A null type means no filter, so rows of both types are returned.
        return query(null);
    }

    public ArrayList<DeviceSettingsLogModel> query(SettingsLogEntryType type)
    {
        ArrayList<DeviceSettingsLogModel> result = new ArrayList<DeviceSettingsLogModel>();

        String where = null;
        String[] whereArgs = null;

        // The ordinal is bound as a string argument; for example, BATCH gives "type = ?" with the
        // argument "1".
        if(type != null)
        {
            where = (DeviceSettingsLogEntry.COLUMN_TYPE + " = ?");
            whereArgs = new String[] { String.valueOf(type.ordinal()) };
        }

        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // A null projection returns every column, and ordering by id DESC puts the highest id
            // first, which for ids assigned by SQLite is the newest row.
            cursor = db.query(DeviceSettingsLogEntry.TABLE_NAME, null, where, whereArgs, null, null, DeviceSettingsLogEntry.COLUMN_ID + " DESC");

            while(cursor.moveToNext())
            {
                DeviceSettingsLogModel model = new DeviceSettingsLogModel();
                model.id = cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_ID));
                // The stored ordinal indexes values() directly, so 0 maps to SINGLE and 1 to
                // BATCH.
                model.type = SettingsLogEntryType.values()[cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_TYPE))];
                // batchId is the only column checked for NULL: rows inserted without a batch id
                // hold NULL there, and the model keeps that as null instead of 0.
                if (!cursor.isNull(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_BATCH_ID)))
                {
                    model.batchId = cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_BATCH_ID));
                }
                else
                {
                    model.batchId = null;
                }
                model.snr = cursor.getString(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_SNR));
                model.devEUI = cursor.getString(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_DEVEUI));
                model.updated = cursor.getString(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_UPDATED));
                model.enableLora = (cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_ENABLE_LORA)) != 0);
                model.appEui = cursor.getString(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_APPEUI));
                model.appKey = cursor.getString(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_APPKEY));
                // These numeric columns are read with getInt without a NULL check, so the model
                // always receives a non-null Integer for them.
                model.measureInterval = cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_MEASURE_INTERVAL));
                model.ackInterval = cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_ACK_INTERVAL));
                model.numberOfEntries = cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_NUMBER_OF_RETRIES));
                model.fwVersion = cursor.getString(cursor.getColumnIndex(DeviceSettingsLogEntry.COLUMN_FW_VERSION));

                result.add(model);
            }
            // The finally block still runs after this return and closes the cursor and the shared
            // helper.
            return result;
        }
        catch (Exception ex)
        {
            // On any failure the caller gets null instead of a partial list; the finally block
            // still closes the cursor and the helper.
            Log.e("Query", ex.toString());
            dbHelper.close();
            return null;
        }
        finally
        {
            if (cursor != null) cursor.close();
            dbHelper.close();
        }
    }

    /**
     * Returns the highest batchId in the table, 1 when the table has no rows, or null if the query
     * throws; for example, rows with batchIds 3, 7 and NULL give 7.
     */
    public Integer getLastBatchId()
    {
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Sorting by batchId DESC with a limit of "1" fetches only the top row, and SQLite
            // sorts NULL lowest, so rows without a batch id come last.
            cursor = db.query(DeviceSettingsLogDbAdapter.DeviceSettingsLogEntry.TABLE_NAME, //query ran on
                    null,
                    null,
                    null,
                    null,
                    null,
                    DeviceSettingsLogDbAdapter.DeviceSettingsLogEntry.COLUMN_BATCH_ID + " DESC", "1");

            if (cursor.moveToFirst())
            {
                dbHelper.close();
                return cursor.getInt(cursor.getColumnIndex(DeviceSettingsLogDbAdapter.DeviceSettingsLogEntry.COLUMN_BATCH_ID));
            }

            // An empty table yields 1 rather than null, so callers get a number unless an
            // exception occurred.
            return 1;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.toString());
            dbHelper.close();
            return null;
        }
        finally
        {
            if (cursor != null) cursor.close();
            dbHelper.close();
        }
    }
}
