/*
 * Checks how the connected app copes when the instrument stops answering or answers with an error.
 * A silent link is dropped and a scan starts. An error brings up an alert whose message ends with
 * the name and number of the state the app was in, and the test waits for readings after its
 * neutral button.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import standin.Host;

public class WatchdogAndErrorsTest extends ConnectedBase {
    @Test
    public void silentConnectionIsClosedAndAScanStarts() {
        instrument.goSilent();
        // The limit is MAX_BT_TIMEOUT plus 40000 ms, so the wait runs past the app's own timeout
        // before failing.
        assertTrue(Host.runUntil(() -> m.bt == null, MainIntf.MAX_BT_TIMEOUT + 40000));
        assertEquals(View.VISIBLE, m.findViewById(R.id.scanning).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private void assertErrorDialogNames(String state) {
        AlertDialog d = alert(m.getString(R.string.err_error_from_manta));
        assertTrue(String.valueOf(shadowOf(d).getMessage()), String.valueOf(shadowOf(d).getMessage()).endsWith(state));
        click(d, DialogInterface.BUTTON_NEUTRAL);
        awaitReadings();
    }

    @Test
    public void errorWhileReadingTheDateNamesItsState() {
        // With clockRunning false, Instrument.answer replies to date and time with an #ERROR line.
        instrument.clockRunning = false;
        menu(R.id.setupdt_menu);
        assertErrorDialogNames("EXPECT_DT_CUR_DATE (40) ");
    }

    @Test
    public void errorDuringSensorsSetupNamesItsStateInsteadOfCrashing() {
        SensorsFrontend sp = openSensorsSetup();
        ListView list = sp.findViewById(R.id.sp);
        // The last row is Turb_NTU, whose sensor is marked not fitted, so its "p -add" is answered
        // with an #ERROR line.
        View turbidity = list.getChildAt(list.getCount() - 1);          // its sensor is not fitted
        turbidity.findViewById(R.id.vis).performClick();
        sp.findViewById(R.id.btn_save).performClick();
        returnResult(sp);
        // After the error, 5 rows are read, the parameters visible before the change.
        assertErrorDialogNames("EXPECT_SP_ADDED (51) ");
        assertEquals(5, readings().getCount());
    }
}
