/*
 * Shows a form where the user ticks which device settings a batch update should overwrite, checks
 * the typed values as they change, and launches BatchUpdateActivity with a configuration holding
 * only the ticked settings. onCreateView binds the views, attaches the checkbox listeners that
 * show or hide each setting's input, and attaches text watchers that keep one static pass/fail
 * flag per numeric or EUI field. It then replays each checkbox listener so visibility matches the
 * boxes' current states. When the start button is pressed, verifySetSettingsForm reads those flags
 * and the field lengths, and only if it passes does startBatchUpdateActivity read the ticked
 * inputs into the configuration and start the activity.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Each setting is a pair: an "overwrite" checkbox that decides whether the setting is sent at all,
 * and an input view that is visible only while that box is checked.
 */
public class BatchUpdateFragment extends Fragment{
    public static final String TAG = BatchUpdateFragment.class.getSimpleName();
    private View myFragmentView;

    private Button btnShowLogs;
    private AppCompatButton btnStartBatchUpdate;
    private EditText txtBatchUpdateConfigAppEui;
    private EditText txtBatchUpdateConfigMeasureInterval;
    private EditText txtBatchUpdateConfigAckInterval;
    private EditText txtBatchUpdateConfigNumberOfRetries;
    private TextView txtBatchUpdateConfigAppKey;
    private TextView txtValidationErrorAppEUI;
    private TextView txtValidationErrorMeasurementInterval;
    private TextView txtValidationErrorAckInterval;
    private TextView txtValidationErrorNumberOfRetries;
    private CheckBox cbEnableLora;
    private CheckBox cbOverwriteEnableLora, cbOverwriteAppEui, cbOverwriteAppKey, cbOverwriteMeasureInterval, cbOverwriteAckInterval, cbOverwriteNumberOfRetries;

    /**
     * Written by the text watchers in onTextChanged and read by afterTextChanged and
     * verifySetSettingsForm. They are static and nothing in onCreateView resets them, so they are
     * shared by every instance of this fragment and keep their last value across view recreation;
     * until a field's text first changes they stay false, which makes a checked, never-edited
     * numeric field fail verification.
     */
    public static boolean appEUIValidationOk = false;
    public static boolean measurementIntervalValidationOk = false;
    public static boolean ackIntervalValidationOk = false;
    public static boolean numberOfRetriesValidationOk = false;
    public static boolean appKeyValidationOk = false;

    public BatchUpdateFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument Bundle; no arguments are read anywhere in this class.
     */
    public static BatchUpdateFragment newInstance(){
        BatchUpdateFragment fragment = new BatchUpdateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below must run in this order: views are looked up first, listeners attached
        // next, and only then replayed by runValidationCheck, which would do nothing if called
        // before setOnClickListeners.
        Log.d(TAG, "MASS UPDATE FRAGMENT CREATE VIEW");
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_batch_update, container, false);

        // Found under the id btnReadSettings, not an id matching the field's name.
        btnShowLogs = myFragmentView.findViewById(R.id.btnReadSettings);

        btnStartBatchUpdate = myFragmentView.findViewById(R.id.btnStartBatchUpdate);

        txtBatchUpdateConfigAppEui = myFragmentView.findViewById(R.id.txtBatchUpdateAppEui);
        txtBatchUpdateConfigAppKey = myFragmentView.findViewById(R.id.txtBatchUpdateAppKey);
        cbEnableLora = myFragmentView.findViewById(R.id.cbBatchUpdateEnableLora);
        txtBatchUpdateConfigMeasureInterval = myFragmentView.findViewById(R.id.txtBatchUpdateMeasureInterval);
        txtBatchUpdateConfigAckInterval = myFragmentView.findViewById(R.id.txtBatchUpdateAckInterval);
        txtBatchUpdateConfigNumberOfRetries = myFragmentView.findViewById(R.id.txtBatchUpdateNumberOfRetries);

        //Get references to validation TextBoxes
        txtValidationErrorAppEUI = myFragmentView.findViewById(R.id.txtSettingsAppEUIValidationError);
        txtValidationErrorMeasurementInterval = myFragmentView.findViewById(R.id.txtSettingsMeasureIntervalValidationError);
        txtValidationErrorAckInterval = myFragmentView.findViewById(R.id.txtSettingsAckIntervalValidationError);
        txtValidationErrorNumberOfRetries = myFragmentView.findViewById(R.id.txtSettingsNumberOfRetriesValidationError);

        //Get references to configuration settings boxes
        cbOverwriteEnableLora = myFragmentView.findViewById(R.id.batchUpdateCbOverwriteEnableLoraSetting);
        cbOverwriteAppEui = myFragmentView.findViewById(R.id.batchUpdateCbOverwriteAppEuiSetting);
        cbOverwriteAppKey = myFragmentView.findViewById(R.id.batchUpdateCbOverwriteAppKeySetting);
        cbOverwriteMeasureInterval = myFragmentView.findViewById(R.id.batchUpdateCbOverwriteMeasureIntervalSetting);
        cbOverwriteAckInterval = myFragmentView.findViewById(R.id.batchUpdateCbOverwriteAckIntervalSetting);
        cbOverwriteNumberOfRetries = myFragmentView.findViewById(R.id.batchUpdateCbOverwriteNumberOfRetriesSetting);

        //On button START BATCH UPDATE click
        btnStartBatchUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verification happens only here, at press time; a failing form shows a short
                // toast and starts nothing, so no configuration leaves this fragment unless every
                // checked field passes.
                Log.i(TAG, "Button batch update pressed");
                //Check if everything is valid !
                if(verifySetSettingsForm()) {
                    startBatchUpdateActivity();
                }
                else
                {
                    //If we enter here, at least one of the fields is not valid
                    Toast.makeText(getActivity(),"Settings not valid!", Toast.LENGTH_SHORT).show();
                }
            }
        });



        //Set onClickListeners for checkboxes
        setOnClickListeners();
        //Set input validations
        setInputValidations();

        //See what is checked and show the setting TextViews only for the checked boxes
        runValidationCheck();
        updateStartBatchUpdate();
        return myFragmentView;
    }

    /**
     * Despite its name this validates nothing: View.callOnClick only invokes the attached
     * OnClickListener and, unlike performClick, does not toggle the CheckBox, so each listener
     * runs against the box's existing checked state and sets the matching input's visibility to
     * agree with it.
     */
    private void runValidationCheck()
    {
        cbOverwriteEnableLora.callOnClick();
        cbOverwriteAppEui.callOnClick();
        cbOverwriteAppKey.callOnClick();
        cbOverwriteMeasureInterval.callOnClick();
        cbOverwriteAckInterval.callOnClick();
        cbOverwriteNumberOfRetries.callOnClick();
    }


    /**
     * Every listener follows one rule: a checked box shows the setting's input, an unchecked box
     * hides it. The listeners change only visibility, never text or validation flags, so a hidden
     * field keeps its value and flag until it is checked again.
     */
    private void setOnClickListeners()
    {
        cbOverwriteEnableLora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbOverwriteEnableLora.isChecked())
                {
                    cbEnableLora.setVisibility(View.VISIBLE);
                }
                else
                {
                    cbEnableLora.setVisibility(View.INVISIBLE);
                }
            }
        });
        cbOverwriteAppEui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbOverwriteAppEui.isChecked())
                {
                    // The error label is made visible on checking without consulting the field's
                    // flag; the field's afterTextChanged decides its visibility again on the next
                    // edit.
                    txtBatchUpdateConfigAppEui.setVisibility(View.VISIBLE);
                    txtValidationErrorAppEUI.setVisibility(View.VISIBLE);
                }
                else
                {
                    // The input uses INVISIBLE so it keeps its space in the layout, while the
                    // error label uses GONE so it takes no space when the setting is not being
                    // sent.
                    txtBatchUpdateConfigAppEui.setVisibility(View.INVISIBLE);
                    txtValidationErrorAppEUI.setVisibility(View.GONE);
                }
            }
        });
        cbOverwriteAppKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbOverwriteAppKey.isChecked())
                {
                    // Only visibility is toggled for the app key; its text is never read, and
                    // checking this box makes startBatchUpdateActivity request key generation
                    // instead of sending a value.
                    txtBatchUpdateConfigAppKey.setVisibility(View.VISIBLE);
                }
                else
                {
                    txtBatchUpdateConfigAppKey.setVisibility(View.INVISIBLE);
                }
            }
        });
        cbOverwriteMeasureInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbOverwriteMeasureInterval.isChecked())
                {
                    txtBatchUpdateConfigMeasureInterval.setVisibility(View.VISIBLE);
                    txtValidationErrorMeasurementInterval.setVisibility(View.VISIBLE);

                }
                else
                {
                    txtBatchUpdateConfigMeasureInterval.setVisibility(View.INVISIBLE);
                    txtValidationErrorMeasurementInterval.setVisibility(View.GONE);
                }
            }
        });
        cbOverwriteAckInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbOverwriteAckInterval.isChecked())
                {
                    txtBatchUpdateConfigAckInterval.setVisibility(View.VISIBLE);
                    txtValidationErrorAckInterval.setVisibility(View.VISIBLE);

                }
                else
                {
                    txtBatchUpdateConfigAckInterval.setVisibility(View.INVISIBLE);
                    txtValidationErrorAckInterval.setVisibility(View.GONE);
                }
            }
        });
        cbOverwriteNumberOfRetries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbOverwriteNumberOfRetries.isChecked())
                {
                    txtBatchUpdateConfigNumberOfRetries.setVisibility(View.VISIBLE);
                    txtValidationErrorNumberOfRetries.setVisibility(View.VISIBLE);

                }
                else
                {
                    txtBatchUpdateConfigNumberOfRetries.setVisibility(View.INVISIBLE);
                    txtValidationErrorNumberOfRetries.setVisibility(View.GONE);
                }
            }
        });
    }




    /**
     * Each watcher splits the work the same way: onTextChanged recomputes the field's static flag
     * from the full current text, then afterTextChanged, which TextWatcher calls after it for the
     * same edit, recolours the text, shows or hides the error label from that flag, and calls
     * updateStartBatchUpdate.
     */
    private void setInputValidations()
    {
        //Validate App EUI text box
        txtBatchUpdateConfigAppEui.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this one edit, not the field's
                // total length.
                Log.d(TAG, "Count = " + count);
                // Only the length is tested, so any 16 characters pass: a 16-character entry sets
                // the flag true, while one with 15 or 17 characters sets it false.
                if(s.length() == 16) {
                    appEUIValidationOk = true;
                }
                else {
                    appEUIValidationOk = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(appEUIValidationOk)
                {
                    // The flag read here was set by onTextChanged for the same edit, so colour and
                    // error label always reflect the latest text.
                    txtBatchUpdateConfigAppEui.setTextColor(getResources().getColor(R.color.colorTextDefault));
                    txtValidationErrorAppEUI.setVisibility(View.GONE);
                }
                else
                {
                    txtBatchUpdateConfigAppEui.setTextColor(getResources().getColor(R.color.colorValidationError));
                    txtValidationErrorAppEUI.setVisibility(View.VISIBLE);
                }
                updateStartBatchUpdate();
            }
        });

        //Validate Measurement Interval text box
        txtBatchUpdateConfigMeasureInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG,"Before text changed");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG,"On text changed");
                // Empty text counts as invalid.
                if(!s.toString().equals("")) {
                    //Check the value if it is in range
                    try {
                        // Accepts 1 to 255 inclusive: "0" and "256" fail, "255" passes. Text that
                        // is not an integer, or is too large for an int, throws
                        // NumberFormatException and is caught below as a failure.
                        if (Integer.parseInt(s.toString()) > 0 && Integer.parseInt(s.toString()) <= 255) {
                            measurementIntervalValidationOk = true;
                        } else {
                            measurementIntervalValidationOk = false;
                        }
                    } catch (NumberFormatException e) {
                        // A number too large for an int is out of range too
                        measurementIntervalValidationOk = false;
                    }
                }
                else
                {
                    measurementIntervalValidationOk = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG,"After text changed");
                // Same recolour-and-label step as the App EUI field, driven by
                // measurementIntervalValidationOk.
                if(measurementIntervalValidationOk)
                {
                    txtBatchUpdateConfigMeasureInterval.setTextColor(getResources().getColor(R.color.colorTextDefault));
                    txtValidationErrorMeasurementInterval.setVisibility(View.GONE);
                }
                else
                {
                    txtBatchUpdateConfigMeasureInterval.setTextColor(getResources().getColor(R.color.colorValidationError));
                    txtValidationErrorMeasurementInterval.setVisibility(View.VISIBLE);
                }
                updateStartBatchUpdate();
            }
        });

        //Validate Ack Interval
        txtBatchUpdateConfigAckInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")) {
                    //Check the value if it is in range
                    try {
                        // Accepts 0 to 255 inclusive, so unlike the measurement interval a value
                        // of 0 passes here; "256" fails.
                        if (Integer.parseInt(s.toString()) >= 0 && Integer.parseInt(s.toString()) <= 255) {
                            ackIntervalValidationOk = true;
                        } else {
                            ackIntervalValidationOk = false;
                        }
                    } catch (NumberFormatException e) {
                        // A number too large for an int is out of range too
                        ackIntervalValidationOk = false;
                    }
                }
                else
                {
                    ackIntervalValidationOk = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same recolour-and-label step, driven by ackIntervalValidationOk.
                if(ackIntervalValidationOk)
                {
                    txtBatchUpdateConfigAckInterval.setTextColor(getResources().getColor(R.color.colorTextDefault));
                    txtValidationErrorAckInterval.setVisibility(View.GONE);
                }
                else
                {
                    txtBatchUpdateConfigAckInterval.setTextColor(getResources().getColor(R.color.colorValidationError));
                    txtValidationErrorAckInterval.setVisibility(View.VISIBLE);
                }
                updateStartBatchUpdate();
            }
        });

        //Validate Number of retries
        txtBatchUpdateConfigNumberOfRetries.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")) {
                    //Check the value if it is in range
                    try {
                        // Accepts only 2 to 7 inclusive: "1" and "8" fail, "2" and "7" pass.
                        if (Integer.parseInt(s.toString()) >= 2 && Integer.parseInt(s.toString()) <= 7) {
                            numberOfRetriesValidationOk = true;
                        } else {
                            numberOfRetriesValidationOk = false;
                        }
                    } catch (NumberFormatException e) {
                        // A number too large for an int is out of range too
                        numberOfRetriesValidationOk = false;
                    }
                }
                else
                {
                    numberOfRetriesValidationOk = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same recolour-and-label step, driven by numberOfRetriesValidationOk.
                if(numberOfRetriesValidationOk)
                {
                    txtBatchUpdateConfigNumberOfRetries.setTextColor(getResources().getColor(R.color.colorTextDefault));
                    txtValidationErrorNumberOfRetries.setVisibility(View.GONE);
                }
                else
                {
                    txtBatchUpdateConfigNumberOfRetries.setTextColor(getResources().getColor(R.color.colorValidationError));
                    txtValidationErrorNumberOfRetries.setVisibility(View.VISIBLE);
                }
                updateStartBatchUpdate();
            }
        });
    }

    /**
     * Called at the end of onCreateView and after every watched field's afterTextChanged, so
     * anything placed here runs each time a validation flag may have changed.
     */
    public void updateStartBatchUpdate()
    {
        // Intentionally does nothing
    }


    /*Get batch update configuration activity and start it*/
    private void startBatchUpdateActivity()
    {
        // Starts from a fresh configuration and sets only the fields whose overwrite box is
        // checked; every other field keeps whatever value the BatchUpdateConfiguration constructor
        // gives it.
        Intent intent = new Intent(getContext(), BatchUpdateActivity.class);
        BatchUpdateActivity.BatchUpdateConfiguration batchUpdateConfiguration = new BatchUpdateActivity.BatchUpdateConfiguration();
        // The sent value is the inner cbEnableLora state, while cbOverwriteEnableLora only decides
        // whether it is sent at all.
        if(cbOverwriteEnableLora.isChecked())
        {
            //Add enable lora configuration setting
            batchUpdateConfiguration.enableLora = cbEnableLora.isChecked();
        }
        if(cbOverwriteAppEui.isChecked())
        {
            //Add app eui configuration setting
            batchUpdateConfiguration.appEui = txtBatchUpdateConfigAppEui.getText().toString();
        }
        if(cbOverwriteAppKey.isChecked())
        {
            //Add app key generate bool
            batchUpdateConfiguration.appKeyGenerate = true;
        }
        if(cbOverwriteMeasureInterval.isChecked())
        {
            // The text is a number in range here because verifySetSettingsForm has passed.
            // Short.valueOf parses it the same way as the other numeric fields below.
            batchUpdateConfiguration.measureInterval = Short.valueOf(txtBatchUpdateConfigMeasureInterval.getText().toString());
        }
        if(cbOverwriteAckInterval.isChecked())
        {
            // Short.valueOf would throw NumberFormatException on non-numeric text, but a passing
            // verification means the text is an integer from 0 to 255, which fits in a short.
            batchUpdateConfiguration.ackInterval = Short.valueOf(txtBatchUpdateConfigAckInterval.getText().toString());
        }
        if(cbOverwriteNumberOfRetries.isChecked())
        {
            // A passing verification limits this to 2 to 7, so the Short conversion cannot fail
            // here.
            batchUpdateConfiguration.numberOfRetries = Short.valueOf(txtBatchUpdateConfigNumberOfRetries.getText().toString());
        }

        // The configuration travels under BatchUpdateActivity's own key constant, so the activity
        // finds it by that same constant.
        intent.putExtra(BatchUpdateActivity.INTENT_EXTRA_BATCH_UPDATE_CONFIGURATION, batchUpdateConfiguration);


        // Launched from the fragment's context; this fragment keeps no reference to the started
        // activity or to the configuration afterwards.
        startActivity(intent);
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
     * Checks only the fields whose overwrite box is checked. For those fields it checks length,
     * and for the numbers the range tracked by the static flags. A field that is not checked
     * passes whatever its text is.
     */
    public boolean verifySetSettingsForm()
    {
        // Enable LoRa and App Key have no check here because neither takes typed input. The App
        // EUI uses the same 16-character length rule as its watcher, read directly from the field
        // rather than from appEUIValidationOk.
        if(cbOverwriteAppEui.isChecked())
        {
            if(txtBatchUpdateConfigAppEui.length() != 16) return false;
        }
        if(cbOverwriteMeasureInterval.isChecked())
        {
            // Fails on empty text or a false flag. For example, a checked field holding "300" set
            // the flag false in its watcher, so this returns false and the press only shows the
            // toast.
            if(txtBatchUpdateConfigMeasureInterval.length() == 0 || !measurementIntervalValidationOk) return false;

        }
        if(cbOverwriteAckInterval.isChecked())
        {
            // Same rule as the measurement interval, with the flag set for the range 0 to 255.
            if(txtBatchUpdateConfigAckInterval.length() == 0 || !ackIntervalValidationOk) return false;

        }
        if(cbOverwriteNumberOfRetries.isChecked())
        {
            // Same rule, with the flag set only for 2 to 7; the first failing checked field ends
            // the method, so later fields are not examined.
            if(txtBatchUpdateConfigNumberOfRetries.length() == 0 || !numberOfRetriesValidationOk) return false;

        }


        //If we get here, everything is checked
        return true;
    }

}
