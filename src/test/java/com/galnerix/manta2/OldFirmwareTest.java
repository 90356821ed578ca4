/*
 * Runs the connected app against an instrument whose version is set to "V5.40" in beforeStart. It
 * checks two refusals: calibrating brings up the firmware-too-old alert, and a log interval given
 * in seconds brings up a "Not supported" alert.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;

public class OldFirmwareTest extends ConnectedBase {
    @Override
    protected void beforeStart() {
        instrument.version = "V5.40";
    }

    @Test
    public void calibrateWarnsThatTheFirmwareIsTooOld() {
        menu(R.id.calibrate_menu);
        AlertDialog d = alert(m.getString(R.string.main_manta_firmware_too_old));
        assertEquals(m.getString(R.string.main_manta_firmware_text), String.valueOf(shadowOf(d).getMessage()));
    }

    @Test
    public void logSetupInSecondsIsNotSupportedAndSendsNothing() {
        menu(R.id.log_setup_menu);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.log_custom)).setText("30s");
        // The count is taken before OK, so the last assert proves that OK sent no command.
        int n = instrument.commands().size();
        d.findViewById(R.id.log_ok).performClick();
        AlertDialog no = alert("Not supported");
        assertEquals(m.getString(R.string.logsetup_no_seconds), String.valueOf(shadowOf(no).getMessage()));
        assertEquals(n, instrument.commands().size());
    }
}
