/*
 * Builds a mailto intent with the caller's subject and a body that exports the settings log as
 * CSV. The body is built by querying DeviceSettingsLogDbAdapter for SINGLE entries and then BATCH
 * entries, giving each non-empty group a heading and a CSV header line. If no email app can take
 * the intent, a short toast is shown instead.
 */
package com.dalvomex.lrn_remote.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dalvomex.lrn_remote.database.DeviceSettingsLogDbAdapter;

import java.util.ArrayList;

public class EmailHelper {

    private Context mContext;

    public EmailHelper(Context context) {
        mContext = context;

    }
    public void prepareAndSendEmailExport(String subjectEmail) {

        String emailSubject = subjectEmail;
        String emailBody = "";

        // The mailto URI has an empty address, so the user chooses the recipient in the email app.
        Intent emailSendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "",null));
        //put the Subject in the intent
        emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        DeviceSettingsLogDbAdapter sqliteDb = new DeviceSettingsLogDbAdapter(mContext);

        ArrayList<DeviceSettingsLogDbAdapter.DeviceSettingsLogModel> queryRes =   sqliteDb.query(DeviceSettingsLogDbAdapter.SettingsLogEntryType.SINGLE);
        // A null or empty result skips the whole block, heading included; if both queries are
        // empty, the body stays an empty string.
        if(queryRes != null && queryRes.size() != 0) {
            emailBody += "Single settings update:\n" + DeviceSettingsLogDbAdapter.DeviceSettingsLogModel.getCsvHeader() + "\n" ;
            for (DeviceSettingsLogDbAdapter.DeviceSettingsLogModel obj: queryRes) {
                emailBody += obj.toCsvFormat() + "\n";
            }
            // Two blank lines separate the single-update block from a batch block that may follow.
            emailBody +="\n\n";
        }
        queryRes =      sqliteDb.query(DeviceSettingsLogDbAdapter.SettingsLogEntryType.BATCH);
        if(queryRes != null && queryRes.size() != 0) {
            emailBody += "Batch settings updates:\n";
            emailBody += DeviceSettingsLogDbAdapter.DeviceSettingsLogModel.getCsvHeader() + "\n";
            for (DeviceSettingsLogDbAdapter.DeviceSettingsLogModel obj: queryRes) {
                emailBody += obj.toCsvFormat() + "\n";
            }
        }

        // The complete export body is written to the debug log before the intent is sent.
        Log.d("Email test", emailBody);

        emailSendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // startActivity throws ActivityNotFoundException when no installed app handles
        // ACTION_SENDTO with a mailto URI.
        try {
            mContext.startActivity(emailSendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }
}
