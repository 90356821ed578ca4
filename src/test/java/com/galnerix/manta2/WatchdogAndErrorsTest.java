package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

public class WatchdogAndErrorsTest extends ConnectedBase {
    @Test
    public void silentConnectionIsClosedAndAScanStarts() {
        instrument.goSilent();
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
        instrument.clockRunning = false;
        menu(R.id.setupdt_menu);
        assertErrorDialogNames("EXPECT_DT_CUR_DATE (40) ");
    }

    @Test
    public void errorDuringSensorsSetupNamesItsStateInsteadOfCrashing() {
        menu(R.id.manta_sp_menu);
        await(() -> m.comm_state == MainIntf.EXPECT_SP_IDLE);
        Intent started = shadowOf(m).getNextStartedActivityForResult().intent;
        ActivityController<SensorsFrontend> sp = Robolectric.buildActivity(SensorsFrontend.class, started).setup();
        ListView list = sp.get().findViewById(R.id.sp);
        View turbidity = list.getChildAt(list.getCount() - 1);          // its sensor is not fitted
        turbidity.findViewById(R.id.vis).performClick();
        sp.get().findViewById(R.id.btn_save).performClick();
        shadowOf(m).receiveResult(started, Activity.RESULT_OK, shadowOf(sp.get()).getResultIntent());
        assertErrorDialogNames("EXPECT_SP_ADDED (51) ");
        assertEquals(5, readings().getCount());
    }
}
