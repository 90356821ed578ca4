/*
 * Checks the main screen around the readings. Snapshots are written with a note and the latest
 * location, and a warning appears when the file's headers differ. Text size follows the seek bar
 * and a pinch and is kept over a restart. The tests also count how many value columns show per
 * screen size and after rotation. They save a tagged location into DBHelper's store, reach the
 * boot receiver, and check the commands sent on quit. Touches are built with MotionEvent and
 * dispatched straight to the views.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

public class MainScreenTest extends ConnectedBase {
    /**
     * Snapshots go to a file named after the instrument's serial.
     */
    private final File snapshots = new File(Environment.getExternalStorageDirectory(), "Manta2/snapshots/M2-10042.csv");

    private void snapshot(String note) {
        m.findViewById(R.id.snapshot_btn).performClick();
        AlertDialog d = alert("Enter note (optional)");
        ((EditText) shadowOf(d).getView()).setText(note);
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    private String coords() {
        return ((TextView) m.findViewById(R.id.coords)).getText().toString();
    }

    @Test
    public void snapshotWritesTheHeaderOnceThenARowWithNoteAndRecentLocation() throws Exception {
        // This first snapshot is taken before any fix, so its location columns hold 0.0.
        snapshot("no fix yet");
        host.fix(44.98, -93.27, 256);
        // The fix appears in coords with two decimals once the app has handled it.
        await(() -> coords().equals("44.98, -93.27, 256.00"));
        snapshot("at the dock");

        List<String> rows = Files.readAllLines(snapshots.toPath());
        // The header is written once, then one row per snapshot: three lines for two snapshots.
        assertEquals(3, rows.size());
        assertEquals("\"Temp_Deg_C\", \"SpCond_uS_cm\", \"pH_units\", \"LDO_mg_l\", \"Depth_m\", "
                + "\"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"", rows.get(0));
        // Each row holds five two-decimal reading values, the quoted note, then latitude,
        // longitude and altitude as plain doubles, so an altitude of 256 is written 256.0.
        assertTrue(rows.get(1), rows.get(1).matches("(\\d+\\.\\d\\d, ){5}\"no fix yet\", 0.0, 0.0, 0.0"));
        assertTrue(rows.get(2), rows.get(2).matches("(\\d+\\.\\d\\d, ){5}\"at the dock\", 44.98, -93.27, 256.0"));
    }

    @Test
    public void snapshotWarnsWhenTheFileHasOtherHeaders() throws Exception {
        snapshots.getParentFile().mkdirs();
        // The header is written without the current reading names, so the note dialog carries a
        // warning message.
        Files.write(snapshots.toPath(), List.of("\"Temp_Deg_C\", \"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\""));
        m.findViewById(R.id.snapshot_btn).performClick();
        AlertDialog d = alert("Enter note (optional)");
        assertEquals("Saved headers different from current headers!", String.valueOf(shadowOf(d).getMessage()));
    }

    private float dataTextSize() {
        ViewGroup row = (ViewGroup) readings().getAdapter().getView(0, null, readings());
        // getTextSize is in pixels; dividing by scaledDensity gives sp, the unit compared in the
        // tests.
        return ((TextView) row.findViewById(R.id.hdr1)).getTextSize() / m.getResources().getDisplayMetrics().scaledDensity;
    }

    private void touch(View v, int action, float x) {
        // A single-pointer event at x, halfway down the view.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void fontSizeFollowsTheBarAndPinchAndIsKeptAfterARestart() {
        assertEquals(20f, dataTextSize(), 0.01);
        SeekBar bar = m.findViewById(R.id.font_size);
        // x is the middle of the bar's track between its paddings; pressing and releasing there
        // raises the size from 20 to 30 sp.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        assertEquals(30f, dataTextSize(), 0.01);

        // two fingers spreading apart on the readings
        View list = readings();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pp[0].id = 0; pp[1].id = 1;
        float cx = list.getWidth() / 2f, cy = list.getHeight() / 2f;
        // Each step is {action index, half gap}: one finger down, then the second, both spread
        // from 150 to 450 px either side of the centre, then the second lifts and finally the
        // first. The spread raises the size from 30 to 40 sp.
        for (float[] step : new float[][] { {0, 150}, {1, 150}, {2, 250}, {2, 350}, {2, 450}, {3, 450}, {4, 450} }) {
            // The pointer DOWN and UP actions carry index 1 in their index bits, meaning the
            // second finger.
            int action = new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP }[(int) step[0]];
            // Only the first DOWN and the last UP have a single pointer; every other step carries
            // both.
            int count = (step[0] == 0 || step[0] == 4) ? 1 : 2;
            MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            pc[0].x = cx - step[1]; pc[0].y = cy; pc[1].x = cx + step[1]; pc[1].y = cy;
            t += 20;
            // Both pointers' coordinates are passed each time; count limits how many the event
            // uses.
            MotionEvent e = MotionEvent.obtain(t, t, action, count, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        assertEquals(40f, dataTextSize(), 0.01);

        // A full restart and a new discovery, so the size must come back from saved settings.
        host.controller.pause().stop().destroy();
        m = host.start();
        host.discover(host.device);
        await(() -> readings().getCount() > 0);
        // After the restart the bar reads 20 while the text comes back at 40 sp, the pinched size.
        assertEquals(20, ((SeekBar) m.findViewById(R.id.font_size)).getProgress());
        assertEquals(40f, dataTextSize(), 0.01);
    }

    private int dataColumns() {
        // Builds row 0 fresh from the adapter and counts which of the three value columns are
        // visible.
        ViewGroup row = (ViewGroup) readings().getAdapter().getView(0, null, readings());
        int n = 0;
        for (int id : new int[] { R.id.data, R.id.data1, R.id.data2 })
            if (row.findViewById(id).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void rotationRebuildsTheScreenWithTheSamePanelAndReadings() {
        // A normal portrait screen shows only the newest value.
        assertEquals(1, dataColumns());
        RuntimeEnvironment.setQualifiers("+land");
        // Adding land and applying the configuration change rebuilds the activity. The readings
        // panel must show instead of the scanning view, with the five rows and the status kept.
        host.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(View.VISIBLE, m.findViewById(R.id.center_container).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.scanning).getVisibility());
        assertEquals(5, readings().getCount());
        assertTrue(status().endsWith("\nSnapshot: M2-10042 (Auto OFF)"));
        // Landscape shows two value columns.
        assertEquals(2, dataColumns());
        awaitReadings();
    }

    @Test
    @Config(qualifiers = "large-port")
    public void largeScreenShowsThreeDataColumns() {
        assertEquals(3, dataColumns());
    }

    @Test
    public void recentFixShowsAndCanBeSavedWithATag() {
        m.findViewById(R.id.more).performClick();
        // Save location stays disabled until the first fix arrives.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.save_location_menu).isEnabled());
        host.fix(44.98, -93.27, 256);
        await(() -> coords().equals("44.98, -93.27, 256.00"));
        menu(R.id.save_location_menu);
        AlertDialog d = alert("Save this location");
        assertEquals("LAT: 44.98, LON: -93.27", String.valueOf(shadowOf(d).getMessage()));
        ((EditText) shadowOf(d).getView()).setText("  Dock 3 ");
        click(d, DialogInterface.BUTTON_POSITIVE);

        DBHelper db = new DBHelper(m);
        // loadLocations reads through thedb, so it is set to a readable database first.
        db.thedb = db.getReadableDatabase();
        db.loadLocations();
        assertEquals(1, db.locations.size());
        assertEquals("Dock 3", db.locations.get(0).tag);
        assertEquals(44.98, db.locations.get(0).lat, 1e-9);
        assertEquals(-93.27, db.locations.get(0).lon, 1e-9);
        assertEquals(256, db.locations.get(0).alt, 1e-9);
    }

    @Test
    public void bootCompletedReachesTheReceiverAndQuitClosesTheInstrumentsModes() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = m.getPackageManager().queryBroadcastReceivers(boot, 0);
        // The manifest must route BOOT_COMPLETED to BootdoneReceiver.
        assertEquals(BootdoneReceiver.class.getName(), receivers.get(0).activityInfo.name);
        m.sendBroadcast(boot);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The receiver logs under its TAG; the first entry there shows that it ran.
        assertEquals("received BootDone", ShadowLog.getLogsForTag(BootdoneReceiver.TAG).get(0).msg);

        menu(R.id.quit_menu);
        assertTrue(m.isFinishing());
        host.controller.pause().stop().destroy();          // as the phone follows finish()
        // After quit and destroy, the instrument must have received exit, scr -off and gui -off,
        // in any order.
        await(() -> instrument.commands().containsAll(List.of("exit", "scr -off", "gui -off")));
    }
}
