/*
 * Process-wide SQLiteOpenHelper for the app database, handed out through getInstance so every
 * adapter shares one helper. On first open it creates the settings-log table from
 * DeviceSettingsLogDbAdapter.DATABASE_CREATE. Upgrade and downgrade leave an existing schema as it
 * is.
 */
package com.dalvomex.lrn_remote.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String TAG = DatabaseHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "LoRaRemote.db";
    public static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance = null;

    public static DatabaseHelper getInstance(Context c)
    {
        if(instance == null)
        {
            // Only the first call creates the helper; later calls ignore their Context argument
            // and return this same instance.
            instance = new DatabaseHelper(c);
        }
        return instance;
    }

    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DeviceSettingsLogDbAdapter.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
