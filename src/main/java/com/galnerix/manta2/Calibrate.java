/*
 * Runs an interactive sensor calibration by talking to the instrument in text lines and mirroring
 * its prompts in a dialog. start() sends "cal <sensor>" with EXPECT_CAL_START, and handleMessage()
 * acts on m.comm_state. A #TEXT1 line moves it to EXPECT_CAL_TEXT2, where #TEXT2 is stored and
 * #OPTION is split by parseOptions() into button labels before the dialog is built and the state
 * becomes EXPECT_CAL_DATA. #DATA lines then update the live reading. onClick() sends the chosen
 * answer with EXPECT_CAL_START as the next state, so the instrument's next prompt or final result
 * is handled again by the first case.
 */
package com.galnerix.manta2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Calibrate extends CalBase implements View.OnClickListener {
    static public final String TAG = "MantaCalibrate";

    /**
     * Sensor name given to start(), used in the cal command and in dialog titles.
     */
    public String sensor;

    public String text1;
    public String text2;
    public String options;
    /**
     * True when the option line began with VAL, meaning the user must type a numeric value before
     * OK is allowed.
     */
    public boolean has_val;
    /**
     * One-based index into the cal_help string array, taken from the HelpN option token.
     */
    public int help_index;

    public String btn_0_text;
    public String btn_1_text;
    public String btn_2_text;
    public String btn_3_text;

    /**
     * Set when text1 carries a bracketed reference value, which is shown read-only in the value
     * field.
     */
    private boolean isSRFTime = false;

    /**
     * Each "?!" line is ignored the first time after any other line, and a second one in a row
     * re-sends the last command.
     */
    private boolean firstError;

    private Dialog cal_dlg = null;
    private EditText cal_value = null;
    private TextView cal_reading = null;
    private Button cal_dlg_btn_0 = null;
    private Button cal_dlg_btn_1 = null;
    private Button cal_dlg_btn_2 = null;
    private Button cal_dlg_btn_3 = null;
    private Button ok_button = null;

    String[] help_texts = null;

    public Calibrate(MainIntf m) {
        super(m);
    }

    public void start(String sensor) {
        this.sensor = sensor;
        m.sleep();
        sendCommand("cal " + this.sensor, MainIntf.EXPECT_CAL_START);
    }

    public void parseOptions() {
        // Parse options, in the form "<options> Help# OK Cancel"
        Log.i(TAG, "Cal Options " + options);

        // A lone Quit option shows only the Quit button, and btn_0_text and has_val keep the
        // values they already had.
        if (options.equals("Quit")) {
            btn_3_text = "Quit";
            btn_1_text = "";
            btn_2_text = "";
            return;
        }

        btn_1_text = "Help";

        String[] options_arr = options.split(" ");

        int opt_idx = 0;

        // Tokens are consumed left to right, for example "VAL BP Help3 OK Cancel" gives has_val
        // true, btn_0_text "BP", help_index 3, btn_2_text "OK" and btn_3_text "Cancel".
        if (options_arr[opt_idx].trim().equals("VAL")) {

            has_val = true;
            opt_idx++;

        } else
            has_val = false;

        // BP may follow VAL, so the token after any VAL is checked.
        if (options_arr[opt_idx].trim().equals("BP")) {

            btn_0_text = "BP";
            opt_idx++;

        } else
            btn_0_text = "";

        // The digits after "Help" are parsed, so "Help12" gives 12, and a token without digits
        // there throws NumberFormatException.
        help_index = Integer.parseInt(options_arr[opt_idx].substring(options_arr[opt_idx].indexOf("Help") + 4));
        btn_2_text = options_arr[opt_idx + 1].trim();
        btn_3_text = options_arr[opt_idx + 2].trim();
    }

    @Override
    public void handleMessage(String msg_text) {
        Log.i(TAG, "Line Received [" + msg_text + "]");

        if (msg_text.indexOf("?!") >= 0) {
            if (firstError == true) {
                firstError = false;
                return;
            }

            Log.i(TAG, "Need to Resend");
            // The bytes of the last sent command are written straight to the Bluetooth link, and
            // the state is left as it was.
            m.bt.write(last_sent_cmd.getBytes());
            return;
        }

        // Any normal line re-arms the skip of the next single "?!".
        firstError = true;

        switch (m.comm_state) {
            case MainIntf.EXPECT_CAL_START:

                int errdex = msg_text.indexOf("#ERROR");

                if (errdex >= 0) {

                    // Skipping eight characters drops the six-character "#ERROR" tag plus the two
                    // characters after it, such as ": ".
                    String err_message = msg_text.substring(errdex + 8);

                    new AlertDialog.Builder(m)
                            .setTitle("Calibration error")
                            .setMessage(err_message)
                            .setPositiveButton("Cancel", null)
                            .show();

                    m.restartScroll();

                    break;
                }

	            errdex = msg_text.indexOf( "Cal" );
	            // A line holding "Cal" together with "Failed" or "Done" is the instrument's final
	            // result and closes the calibration dialog.
	            if( errdex >= 0 &&
	                ( msg_text.contains( "Failed" ) ||
	                  msg_text.contains( "Done" ) ) )
	            {
	                boolean failed = msg_text.contains( "Failed" );

	                cal_dlg.dismiss();
                    // Clearing the reading view makes any late #DATA lines do nothing.
                    cal_reading = null;
                    final AlertDialog calresult = new AlertDialog.Builder(m)
                            .setTitle( "Calibration Result" )
                            .setMessage(msg_text)
                            .setPositiveButton( "Done", null )
                            .create();
                    if( !failed )
                    {
                        // A successful result closes itself after 2000 ms, while a failure stays
                        // until the user presses Done.
                        m.theh.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // make sure that dismissing the dialog is okay,
                                // if user has manually pressed OK it may already be dismissed.
                                try {
                                    calresult.dismiss();
                                }
                                catch( Exception e ) {
                                }
                            }
                        }, 2000);
                    }
                    calresult.show();

                    m.restartScroll();

                    break;
                }

                // No error. Musta been text1
                errdex = msg_text.indexOf("#TEXT1");
                if (errdex >= 0) {
                    // The text after "#TEXT1" and two more characters becomes the first prompt
                    // line.
                    text1 = msg_text.substring(errdex + 8);
                    m.comm_state = MainIntf.EXPECT_CAL_TEXT2;

                    if (text1.contains("ERROR:")) {
                        text2 = "";
                        // An error prompt is turned into a fake option line, and "#OPTION: Quit"
                        // minus its nine-character prefix gives "Quit". With the state already
                        // EXPECT_CAL_TEXT2, this builds a dialog with only the Quit button.
                        handleMessage("#OPTION: Quit");
                    }
                }

                break;

            case MainIntf.EXPECT_CAL_ERROR_END:
                // After an error the code waits for the instrument's ">" prompt before going back
                // to the main screen.
                if (msg_text.contains(">")) {
                    m.restartScroll();
                }

                break;

            case MainIntf.EXPECT_CAL_TEXT2:
                errdex = msg_text.indexOf("#TEXT2");
                if (errdex >= 0) {
                    text2 = msg_text.substring(errdex + 8);
                    break;
                }

                errdex = msg_text.indexOf("#OPTION");
                if (errdex >= 0) {
                    options = msg_text.substring(errdex + 9).trim();

                    parseOptions();

                    // The state changes before the dialog is built, so #DATA lines that arrive
                    // from now on feed the reading.
                    m.comm_state = MainIntf.EXPECT_CAL_DATA;

                    cal_dlg = new Dialog(m);
                    cal_dlg.setContentView(R.layout.caldlg);
                    cal_dlg.setTitle("Calibrating " + sensor);
                    // The instrument's own buttons are the only ways out of its calibration.
                    cal_dlg.setCancelable(false);

                    cal_value = (EditText) cal_dlg.findViewById(R.id.cal_value);

                    final TextView cal_text1 = (TextView) cal_dlg.findViewById(R.id.cal_text1);

                    isSRFTime = false;

                    // A value in brackets is a fixed reference value shown read-only
                    if (text1.contains("[")) {
                        isSRFTime = true;
                        // For "Set time [12:00]", the field shows "12:00" and the prompt becomes
                        // "Set time ". This needs a "]" after the "[".
                        final String recMes = text1.substring(text1.indexOf("[") + 1, text1.indexOf("]"));
                        text1 = text1.substring(0, text1.indexOf("["));
                        cal_text1.setText(text1);
                        cal_value.setText(recMes);
                        cal_value.setEnabled(false);
                        cal_value.setTextColor(Color.BLACK);
                    } else {
                        cal_text1.setText(text1);
                        cal_value.setEnabled(true);
                        cal_value.setTextColor(Color.BLACK);
                    }

                    ((TextView) cal_dlg.findViewById(R.id.cal_text2)).setText(text2);
                    cal_reading = (TextView) cal_dlg.findViewById(R.id.cal_reading);

                    cal_dlg_btn_0 = (Button) cal_dlg.findViewById(R.id.cal_btn_0);
                    // The BP button collapses away when unused, while the other buttons only turn
                    // invisible so the layout keeps their places.
                    if (btn_0_text.length() == 0)
                        cal_dlg_btn_0.setVisibility(Button.GONE);
                    else
                        cal_dlg_btn_0.setVisibility(Button.VISIBLE);
                    cal_dlg_btn_0.setOnClickListener(this);

                    cal_dlg_btn_1 = (Button) cal_dlg.findViewById(R.id.cal_btn_1);
                    cal_dlg_btn_1.setText(btn_1_text);
                    if (btn_1_text.length() == 0)
                        cal_dlg_btn_1.setVisibility(Button.INVISIBLE);
                    cal_dlg_btn_1.setOnClickListener(this);

                    cal_dlg_btn_2 = (Button) cal_dlg.findViewById(R.id.cal_btn_2);
                    cal_dlg_btn_2.setText(btn_2_text);
                    if (btn_2_text.length() == 0)
                        cal_dlg_btn_2.setVisibility(Button.INVISIBLE);
                    cal_dlg_btn_2.setOnClickListener(this);

                    cal_dlg_btn_3 = (Button) cal_dlg.findViewById(R.id.cal_btn_3);
                    cal_dlg_btn_3.setText(btn_3_text);
                    if (btn_3_text.length() == 0)
                        cal_dlg_btn_3.setVisibility(Button.INVISIBLE);
                    cal_dlg_btn_3.setOnClickListener(this);

                    // The OK button is found by its label, because the instrument may put OK in
                    // either of the last two slots.
                    if (btn_2_text.equals("OK"))
                        ok_button = cal_dlg_btn_2;
                    else if (btn_3_text.equals("OK"))
                        ok_button = cal_dlg_btn_3;
                    else
                        ok_button = null;

                    if (ok_button != cal_dlg_btn_2)
                        cal_dlg_btn_2.setEnabled(true);

                    if (ok_button != cal_dlg_btn_3)
                        cal_dlg_btn_3.setEnabled(true);

                    // When a value is required, OK starts disabled until the watcher below sees a
                    // number.
                    if (ok_button != null) {
                        if (has_val)
                            ok_button.setEnabled(false);
                        else
                            ok_button.setEnabled(true);
                    }

                    if (has_val) {
                        cal_value.setVisibility(EditText.VISIBLE);
                        cal_value.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable s) {
                                boolean en;
                                try {
                                    // The text only has to parse as a double, so "12.5" and "12."
                                    // enable OK, while an empty field or "abc" disables it.
                                    Double.parseDouble(s.toString());
                                    en = true;
                                } catch (NumberFormatException e) {
                                    en = false;
                                }
                                if (ok_button != null) {
                                    ok_button.setEnabled(en);
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                        });
                    } else {
                        // With no value required, the field is shown only to display a bracketed
                        // reference value.
                        if (isSRFTime == false)
                            cal_value.setVisibility(EditText.INVISIBLE);
                        else
                            cal_value.setVisibility(EditText.VISIBLE);
                    }

                    cal_dlg.show();
                }

                break;

            case MainIntf.EXPECT_CAL_TOCALBP:
                // After BP's exit, the ">" prompt signals that the instrument is ready for the BP
                // calibration to start.
                if (msg_text.indexOf(">") >= 0) {
                    cal_dlg.dismiss();
                    cal_reading = null;
                    m.startCalBP();
                }

                break;

            case MainIntf.EXPECT_CAL_DATA:

                int dex = msg_text.indexOf("#DATA");
                if (dex > -1) {
                    Log.d(TAG, "Cal Data: " + msg_text);
                    // The line is split at its first colon, then the rest is split at commas, and
                    // the fourth field is the reading, so "#DATA: a,b,c,4.2" shows "4.2".
                    String[] cal_data = msg_text.split(":", 2);
                    Log.d(TAG, "Cal Data: " + cal_data[0] + " - " + cal_data[1]);

                    cal_data = cal_data[1].split(",");

                    if (cal_reading != null) {
                        cal_reading.setText(cal_data[3]);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        String sent_com = null;

        // Only the two right-hand buttons send an answer to the instrument, and they send their
        // own label unless a case below maps it.
        if (v == cal_dlg_btn_2)
            sent_com = btn_2_text;

        if (v == cal_dlg_btn_3)
            sent_com = btn_3_text;

        if (sent_com != null) {
            if (sent_com.equals("Quit")) {
                // Quit sends exit to leave the instrument's calibration, then a carriage return to
                // get a fresh reply in the start state.
                sendCommand("exit", 0); // Exit Current CAL Make sure
                sendCommand("\r", MainIntf.EXPECT_CAL_START);
            } else if (sent_com.equals("NO"))
                sendCommand("cal", MainIntf.EXPECT_CAL_START);
            else if (sent_com.equals("OK")) {
                // OK sends the typed or bracketed value as the answer.
                String arg = cal_value.getText().toString();
                sendCommand(arg, MainIntf.EXPECT_CAL_START);
            } else if (sent_com.equals("No"))
                sendCommand(cal_value.getText().toString(), MainIntf.EXPECT_CAL_START);
            else
                sendCommand(sent_com, MainIntf.EXPECT_CAL_START);
            // Each answer closes the dialog, and the next #OPTION line builds a new one.
            cal_dlg.dismiss();
        }

        if (v == cal_dlg_btn_1) {
            // The help texts are loaded on first use and kept for later presses.
            if (help_texts == null)
                help_texts = m.getResources().getStringArray(R.array.cal_help);

            String help_text;

            // Out-of-range indexes fall back to a fixed message, and otherwise help_index 3 reads
            // help_texts[2].
            if (help_index < 1 || help_index > help_texts.length)
                help_text = "No help for this feature";
            else
                help_text = help_texts[help_index - 1];

            new AlertDialog.Builder(m)
                    .setTitle("Cal " + sensor + " Help")
                    .setMessage(help_text)
                    .setPositiveButton("OK", null)
                    .show();
        }

        if (v == cal_dlg_btn_0) {
            if (btn_0_text.equals("BP")) {
                // BP also leaves the current calibration first, but the reply is then expected in
                // EXPECT_CAL_TOCALBP.
                sendCommand("exit", 0); // Exit Current CAL;
                sendCommand("\r", MainIntf.EXPECT_CAL_TOCALBP);
            }
        }
    }
}
