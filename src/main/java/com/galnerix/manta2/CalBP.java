/*
 * Runs a dialog for setting barometric pressure, typed either in mmHg or as altitude in feet, with
 * each field computed from the other. start() builds the dialog and puts m.comm_state in the idle
 * calibration state. Button clicks send commands through CalBase.sendCommand, which also sets the
 * next comm_state, and handleMessage() then acts on each received line according to that state.
 * Saving takes two steps: any reply to the "bp" command sends "wconfig", and only a reply
 * containing "OK" closes the dialog and restarts scrolling.
 */
package com.galnerix.manta2;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CalBP extends CalBase implements View.OnClickListener {
    public static final String TAG = "MantaCalBP";
    private Dialog calbp_dlg = null;
    private Button bp_ok = null;
    private Button bp_cancel = null;
    private Button bp_check = null;
    private Button bp_get = null;
    private EditText bp_mmhg = null;
    private EditText bp_ft = null;
    /**
     * Set while a watcher writes the other field, so the other watcher returns at its guard
     * instead of computing back into the first field.
     */
    private boolean in_machine_edit = false;
    private String theBP = null;

    public CalBP(MainIntf mainIntf) {
        super(mainIntf);
    }

    public void start() {
        m.comm_state = MainIntf.EXPECT_CALBP_IDLE;
        
        calbp_dlg = new Dialog(m);
        calbp_dlg.setContentView(R.layout.bpdlg);
        calbp_dlg.setTitle("Set Barometric Pressure");
        // Back or a tap outside the dialog runs getOut(), so scrolling restarts just as it does
        // with Cancel.
        calbp_dlg.setOnCancelListener(cancel_listener);
        
        // Get button handles so we know which button was pressed.
        bp_ok = (Button)calbp_dlg.findViewById(R.id.bp_ok);
        bp_ok.setOnClickListener(this);
        bp_cancel = (Button)calbp_dlg.findViewById(R.id.bp_cancel);
        bp_cancel.setOnClickListener(this);
        bp_check = (Button)calbp_dlg.findViewById(R.id.bp_check);
        bp_check.setOnClickListener(this);
        bp_get = (Button)calbp_dlg.findViewById(R.id.bp_get);
        bp_get.setOnClickListener(this);
        bp_mmhg = (EditText)calbp_dlg.findViewById(R.id.bp_mmhg);
        bp_ft = (EditText)calbp_dlg.findViewById(R.id.bp_ft);
        
        // As the user edits mmHg or feet, compute the other one.
        // in_machine_edit keeps our own setText() calls from re-triggering
        // the other watcher.
        bp_mmhg.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if(in_machine_edit)
                    return;
                in_machine_edit = true;
                boolean ok = true;
                try {
                    // Inverse of the altitude-to-pressure formula used below.
                    double mmhg = Double.parseDouble(editable.toString());

                    // Solves mmhg = 3.808e-7·ft² − 0.027436·ft + 760 for ft with the quadratic
                    // formula and takes the smaller root (1.5232e-6 is 4a, 0.000752734 is b²,
                    // 7.616e-7 is 2a). For 733 mmHg: 27·1.5232e-6 ≈ 4.11e-5, sqrt(0.000711608) ≈
                    // 0.026676, and (0.027436 − 0.026676)/7.616e-7 ≈ 998 ft.
                    double feet = (760-mmhg) * 1.5232e-6;
                    feet = (0.027436 - Math.pow( 0.000752734 - feet , 0.5)) / 7.616e-7;

                    // Below about 266 mmHg the square root's argument is negative and pow()
                    // returns NaN, so OK is disabled and the feet field is cleared.
                    if(Double.isNaN(feet)) ok = false;
                    else bp_ft.setText(String.format("%.0f", feet));
                } catch (NumberFormatException e) {
                    // Empty or non-numeric text also lands here, so clearing one field clears the
                    // other and disables OK.
                    ok = false;
                }
                if(bp_ok != null) {
                    bp_ok.setEnabled(ok);
                }
                if(!ok) {
                    bp_ft.setText("");
                }
                in_machine_edit = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        });

        bp_ft.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if(in_machine_edit)
                    return;
                in_machine_edit = true;
                boolean ok = true;
                try {
                    // It's too much to have the equation all in one so breaking
                    // it down into simpler bites (so I don't have to figure so many parens!)
                    double altitude = Double.parseDouble(editable.toString());
                    // For 1000 ft: 0.3808 − 27.436 + 760 = 732.94, which is shown as "733".
                    double mmhg = Math.pow(altitude,2)*3.808e-7;
                    mmhg -= altitude * 0.027436;
                    mmhg += 760.0;
                    if(Double.isNaN(mmhg)) ok = false;
                    else bp_mmhg.setText(String.format("%.0f", mmhg));
                } catch (NumberFormatException e) {
                    ok = false;
                }
                if(bp_ok != null) {
                    bp_ok.setEnabled(ok);
                }
                if(!ok) {
                    bp_mmhg.setText("");
                }
                in_machine_edit = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        });
        
        calbp_dlg.show();
    }

    @Override
    public void handleMessage(String msg) {
        Log.i(TAG, "Line Received [" + msg + "]");

        switch(m.comm_state) {
            case MainIntf.EXPECT_CALBP_CHECKBP:
                String BP_idx_str = "bp=";
                // The value is everything after the first "bp=" in the line. A line without it
                // leaves the state unchanged, so the next line is checked too. Setting the mmHg
                // text runs that field's watcher, which fills in feet.
                int idx = msg.indexOf(BP_idx_str);
                if(idx>=0) {
                    m.comm_state = MainIntf.EXPECT_CALBP_IDLE;
                    theBP = msg.substring(idx + BP_idx_str.length());
                    bp_mmhg.setText(theBP);
                }
                break;
            case MainIntf.EXPECT_CALBP_BP:
                // Any line in this state sends the scroll command and switches to expecting data.
                sendCommand(m.scrollCommand(), MainIntf.EXPECT_DATA);
                break;
            case MainIntf.EXPECT_CALBP_CONFIRM_BP:
                {
                    Log.i(TAG, "BP confirm");
                    // Any reply to the "bp" command triggers "wconfig"; the reply's content is not
                    // checked.
                    sendCommand("wconfig", MainIntf.EXPECT_CALBP_CONFIRM_WCONFIG);
                }
                break;
            case MainIntf.EXPECT_CALBP_CONFIRM_WCONFIG:
                Log.i(TAG, "confirm_wconfig: " + msg);
                // A line without "OK" keeps this state, so the dialog stays open and waits for the
                // next line.
                if(msg.contains("OK")) {
                    getOut();
                }
                break;
            default:
                break;
        } 
        return;
    }

    public void getOut() {
        // Called for Cancel, for cancelling the dialog and after a confirmed save.
        m.restartScroll();
        calbp_dlg.dismiss();
    }
    
    @Override
    public void onClick(View v) {
        if(v == bp_ok) {
            String bp = bp_mmhg.getText().toString();
            // Sends the mmHg field's text exactly as typed, not a rounded value.
            sendCommand("bp " + bp, MainIntf.EXPECT_CALBP_CONFIRM_BP);
            return;
        }
        if(v == bp_cancel) {
            getOut();
            return;
        }
        if(v == bp_check || v == bp_get) {
            String cmd;
            if(v == bp_check)
                cmd = "bp";
            else
                cmd = "bp bp";
            // Both buttons wait in the same state for a line holding "bp=", whose value then fills
            // the mmHg field.
            sendCommand(cmd, MainIntf.EXPECT_CALBP_CHECKBP);
        }
    }

}
