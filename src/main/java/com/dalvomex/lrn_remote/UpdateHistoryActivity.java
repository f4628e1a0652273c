/*
 * Shows the stored device-settings log as a list and lets the user wipe it or send it by email.
 * onCreate binds the views, attaches the button listeners and then fills the list once.
 * loadContent reads every row through DeviceSettingsLogDbAdapter.query(), highest id first, and
 * wraps the result in CustomAdapter, which binds one log model to one list row. Clearing goes
 * through a confirmation dialog, deletes all rows and calls loadContent again, so the list or its
 * empty view matches the cleared table. Email export is handed to EmailHelper with a subject built
 * from the current time.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;
import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter.DeviceSettingsLogModel;
import com.dalvomex.lrn_remote.helpers.EmailHelper;

import java.util.ArrayList;
import java.util.Date;

public class UpdateHistoryActivity extends AppCompatActivity
{
    public static final String TAG = "UpdateHistoryActivity";

    private Button clearHistoryBtn;
    private Button emailHistoryBtn;
    private ListView updateHistoryListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_history);

        clearHistoryBtn = findViewById(R.id.update_history_btn_clear_history);
        emailHistoryBtn = findViewById(R.id.update_history_btn_send_email);
        updateHistoryListView = findViewById(R.id.batchUpdateHistoryListview);
        // When the adapter reports zero items, the list_empty view is shown in place of the list,
        // so an empty history needs no separate handling here.
        updateHistoryListView.setEmptyView(findViewById(R.id.list_empty));

        // Listeners are attached before the first load, and both use the fields bound above, so
        // the findViewById calls must run first.
        setListeners();
        loadContent();
    }

    public void setListeners()
    {
        clearHistoryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Rows are only deleted from the dialog's positive button; the negative button has
                // a null listener and just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateHistoryActivity.this);
                builder.setTitle(R.string.update_history_activity_clear_dialog_title);
                builder.setMessage(R.string.update_history_activity_clear_dialog_msg);
                builder.setNegativeButton(R.string.update_history_activity_clear_dialog_negative, null);
                builder.setPositiveButton(R.string.update_history_activity_clear_dialog_positive, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DeviceSettingsLogDbAdapter dbAdapter = new DeviceSettingsLogDbAdapter(UpdateHistoryActivity.this);
                        // Deletes every row; the next line builds a new adapter from a fresh query
                        // because the current adapter still holds the old list.
                        dbAdapter.clearAll();
                        loadContent();
                    }
                });
                builder.create().show();
            }
        });

        emailHistoryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The subject is "Export" followed directly by Date.toString() of the current
                // moment, with no separator between them.
                String subject = "Export" + new Date().toString();
                EmailHelper emailHelper = new EmailHelper(UpdateHistoryActivity.this);
                emailHelper.prepareAndSendEmailExport(subject);
            }
        });
    }

    /**
     * Builds a new adapter on each call instead of changing the existing one, so calling it again
     * is how the screen refreshes after the table changes.
     */
    public void loadContent()
    {
        DeviceSettingsLogDbAdapter dbAdapter = new DeviceSettingsLogDbAdapter(this);
        ArrayList<DeviceSettingsLogModel> logs = dbAdapter.query();
        CustomAdapter adapter = new CustomAdapter(logs, this);
        updateHistoryListView.setAdapter(adapter);
    }

    /**
     * Fills update_history_list_item rows from one DeviceSettingsLogModel per position and reuses
     * rows that the ListView recycles.
     */
    public class CustomAdapter extends ArrayAdapter<DeviceSettingsLogModel>
    {

        private ArrayList<DeviceSettingsLogModel> dataSet;
        Context mContext;


        public CustomAdapter(ArrayList<DeviceSettingsLogModel> data, Context context)
        {
            super(context, R.layout.update_history_list_item, data);
            this.dataSet = data;
            this.mContext= context;
        }

        @Override
        public int getCount()
        {
            // The count comes from the same list that the superclass uses for getItem, so
            // positions stay in range.
            return dataSet.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Inflates only when the ListView offers no recycled row; a recycled row already has
            // this layout, and for a non-null item every field below is overwritten.
            if (convertView == null)
            {
                convertView = (LayoutInflater.from(mContext)).inflate(R.layout.update_history_list_item, parent, false);
            }

            //Init views
            TextView updatedTextView = convertView.findViewById(R.id.updateHistoryListItemUpdated);
            TextView snrTextView = convertView.findViewById(R.id.updateHistoryListItemSnr);
            TextView devEuiTextView = convertView.findViewById(R.id.updateHistoryListItemDevEUI);
            TextView batchIdTextView = convertView.findViewById(R.id.updateHistoryListItemBatchId);
            TextView enableLoraTextView = convertView.findViewById(R.id.updateHistoryListItemLoraEnabled);
            TextView appEuiTextView = convertView.findViewById(R.id.updateHistoryListItemAppEUI);
            TextView appKeyTextView = convertView.findViewById(R.id.updateHistoryListItemAppKey);
            TextView measurementIntervalTextView = convertView.findViewById(R.id.updateHistoryListItemMeasurementInt);
            TextView ackIntervalTextView = convertView.findViewById(R.id.updateHistoryListItemAckInt);
            TextView numberOfEntriesTextView = convertView.findViewById(R.id.updateHistoryListItemNumOfEntries);
            TextView fwVersionTextView = convertView.findViewById(R.id.updateHistoryListItemFwVersion);

            DeviceSettingsLogModel item = getItem(position);
            if(item != null)
            {
                // Only BATCH entries show a batch id; SINGLE entries show "-", so a recycled row
                // never keeps an earlier batch number.
                if(item.type == DeviceSettingsLogDbAdapter.SettingsLogEntryType.BATCH)
                {
                    batchIdTextView.setText(item.batchId.toString());
                }
                else
                {
                    batchIdTextView.setText("-");
                }
                updatedTextView.setText(item.updated);
                snrTextView.setText(item.snr);
                devEuiTextView.setText(item.devEUI);
                // The stored flag is shown as one of two localized strings instead of true or
                // false.
                enableLoraTextView.setText(item.enableLora ? getString(R.string.update_history_list_item_lora_enable_enabled) : getString(R.string.update_history_list_item_lora_enable_disabled));
                appEuiTextView.setText(item.appEui);
                appKeyTextView.setText(item.appKey);
                // These Integer fields are never null on models built by query(), which fills them
                // with getInt, so toString is called on them directly.
                measurementIntervalTextView.setText(item.measureInterval.toString());
                ackIntervalTextView.setText(item.ackInterval.toString());
                numberOfEntriesTextView.setText(item.numberOfEntries.toString());
                fwVersionTextView.setText(item.fwVersion);
            }
            return convertView;
        }
    }
}
