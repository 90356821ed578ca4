/*
 * Exercises the connected app's settings dialogs: log setup, logging on and off, the scroll
 * interval, the snapshot name, auto snapshot, and date and time. Each test opens a dialog from a
 * menu item, edits its views and presses OK. It then checks the exact commands sent after a count
 * taken just before, or the status text, stored preferences or files under external storage. When
 * logging is on, the log setup and date/time menus first show a "Logging is active" alert; the
 * tests cancel it once and then confirm it to reach the dialog.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsMenuTest extends ConnectedBase {
    /**
     * Runs the tasks already queued on the main looper, so UI work posted by a spinner or button
     * is done before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog logSetup() {
        menu(R.id.log_setup_menu);
        Dialog d = dialog();
        // Every caller edits the dialog only after comm_state has been checked to be
        // EXPECT_LOGS_IDLE.
        assertEquals(MainIntf.EXPECT_LOGS_IDLE, m.comm_state);
        return d;
    }

    @Test
    public void logSetupShowsTheInstrumentsSettingsAndSendsNewOnesInSeconds() {
        // The instrument's files then number three (LOG1.CSV, CAL.LOG and SITE2.CSV), yet the
        // spinner shows 2, so not every file is offered.
        instrument.files.put("SITE2.CSV", List.of("x"));
        Dialog d = logSetup();
        assertEquals(2, ((Spinner) d.findViewById(R.id.log_existing)).getCount());
        assertEquals("LOG1.CSV", ((EditText) d.findViewById(R.id.log_name)).getText().toString());
        assertEquals(4, ((Spinner) d.findViewById(R.id.log_seconds)).getSelectedItemPosition());   // 15 min

        Button ok = d.findViewById(R.id.log_ok);
        ((EditText) d.findViewById(R.id.log_name)).setText("");
        // OK stays disabled for an empty name or a custom interval of 0, and is enabled once a
        // name and "30s" are given.
        assertFalse(ok.isEnabled());
        ((EditText) d.findViewById(R.id.log_name)).setText("site3.csv");
        ((EditText) d.findViewById(R.id.log_custom)).setText("0");
        assertFalse(ok.isEnabled());
        ((EditText) d.findViewById(R.id.log_custom)).setText("30s");
        assertTrue(ok.isEnabled());
        int n = instrument.commands().size();
        ok.performClick();
        awaitReadings();
        // The sequence is log -off, the new interval and file with -sec, then wconfig; the name
        // goes out in lower case, as typed.
        assertEquals(List.of("log -off", "log -i 30 -f site3.csv -sec", "wconfig"), sentSince(n).subList(0, 3));
        // The status shows the name in upper case, and logging stays OFF because it was off
        // before.
        assertEquals("Logging OFF  to SITE3.CSV (30 sec)", status().split("\n")[0]);

        d = logSetup();                        // opened again: a name not yet listed and seconds are kept
        idle();
        // The reopened dialog shows the upper-case name the instrument reported, not the typed
        // one.
        assertEquals("SITE3.CSV", ((EditText) d.findViewById(R.id.log_name)).getText().toString());
        n = instrument.commands().size();
        d.findViewById(R.id.log_ok).performClick();
        awaitReadings();
        // Index 1 skips the log -off that leads the sequence, and 30 seconds is still chosen.
        assertEquals("log -i 30 -f SITE3.CSV -sec", sentSince(n).get(1));

        logSetup().cancel();                   // back closes it as Cancel does
        awaitReadings();
    }

    @Test
    public void logSetupTurnsLoggingBackOnAfterwards() {
        loggingOn();
        menu(R.id.log_setup_menu);
        alert("Logging is active").cancel();
        awaitReadings();
        menu(R.id.log_setup_menu);
        // After a cancel, the warning is confirmed this time, which leads on to the dialog.
        click(alert("Logging is active"), DialogInterface.BUTTON_POSITIVE);
        Dialog d = dialog();
        ((Spinner) d.findViewById(R.id.log_seconds)).setSelection(6);     // 60 min
        idle();
        int n = instrument.commands().size();
        d.findViewById(R.id.log_ok).performClick();
        awaitReadings();
        // Because logging was on, "log -on" follows wconfig; a 60-minute choice goes out with
        // -min.
        assertEquals(List.of("log -off", "log -i 60 -f LOG1.CSV -min", "wconfig", "log -on"), sentSince(n).subList(0, 4));
        assertEquals("Logging ON  to LOG1.CSV (60 min)", status().split("\n")[0]);
    }

    @Test
    public void loggingTogglesAndTheStatusFollowsTheInstrument() {
        loggingOn();
        assertEquals("Logging ON  to LOG1.CSV (15 min)", status().split("\n")[0]);
        // Used while logging is on, the item turns logging off; both commands reach the
        // instrument.
        menu(R.id.log_on_menu);
        await(() -> status().startsWith("Logging OFF  to LOG1.CSV (15 min)"));
        assertTrue(instrument.commands().containsAll(List.of("log -on", "log -off")));

        // Called directly on a status line without an interval part, logging_interval is then -1.
        m.parseLogStatusLine("logging off, file: \"LOG1.CSV\"");       // no interval given
        assertEquals(-1, m.logging_interval);
    }

    private Dialog scroll() {
        menu(R.id.scroll_menu);
        return dialog();
    }

    @Test
    public void scrollIntervalTakesAPresetOrACustomValueInRange() {
        // Preset 2 is sent as "scr -on -t 5" and stored as 5 under scroll_interval in the "Manta"
        // preferences.
        Dialog d = scroll();
        ((Spinner) d.findViewById(R.id.scroll_seconds)).setSelection(2);    // 5 seconds
        idle();
        d.findViewById(R.id.scroll_ok).performClick();
        await(() -> instrument.commands().contains("scr -on -t 5"));
        assertEquals(5, m.getSharedPreferences("Manta", Context.MODE_PRIVATE).getInt("scroll_interval", 0));

        awaitReadings();
        d = scroll();
        ((EditText) d.findViewById(R.id.scroll_custom)).setText("181");
        // 181 is refused, so scroll_interval stays 5.
        d.findViewById(R.id.scroll_ok).performClick();
        awaitReadings();
        assertEquals(5, m.scroll_interval);

        d = scroll();
        ((EditText) d.findViewById(R.id.scroll_custom)).setText("3");
        // 3 is accepted and sent.
        d.findViewById(R.id.scroll_ok).performClick();
        await(() -> instrument.commands().contains("scr -on -t 3"));

        awaitReadings();
        d = scroll();                          // reopened, the custom value stays chosen
        idle();
        d.findViewById(R.id.scroll_ok).performClick();
        awaitReadings();
        // OK with no edits leaves scroll_interval at the custom 3.
        assertEquals(3, m.scroll_interval);

        scroll().cancel();                     // back closes it as Cancel does
        awaitReadings();
    }

    @Test
    public void snapshotNameOffersExistingFilesAndTheNextSnapshotGoesThere() throws Exception {
        // lake.csv is written under Manta2/snapshots in external storage before the dialog opens,
        // so it is offered first, without its extension.
        File dir = new File(Environment.getExternalStorageDirectory(), "Manta2/snapshots");
        dir.mkdirs();
        Files.write(new File(dir, "lake.csv").toPath(), List.of("\"x\""));
        menu(R.id.snapshot_loc_menu);
        Dialog d = dialog();
        Spinner existing = d.findViewById(R.id.snapshot_existing);
        assertEquals("lake", existing.getItemAtPosition(0));
        // The default name matches the instrument's serial, M2-10042.
        assertEquals("M2-10042", ((EditText) d.findViewById(R.id.snapshot_name)).getText().toString());
        ((EditText) d.findViewById(R.id.snapshot_name)).setText("river");
        d.findViewById(R.id.snapshot_ok).performClick();
        // The status shows the chosen name in upper case, with auto snapshot off.
        assertTrue(status().endsWith("Snapshot: RIVER (Auto OFF)"));

        m.findViewById(R.id.snapshot_btn).performClick();
        click(alert("Enter note (optional)"), DialogInterface.BUTTON_POSITIVE);
        // Pressing snapshot and confirming the note writes river.csv, which then has 2 lines.
        assertEquals(2, Files.readAllLines(new File(dir, "river.csv").toPath()).size());
    }

    /**
     * The title passed must name the state before the change: OFF to turn auto snapshot on, ON to
     * turn it off.
     */
    private void autoSnapshot(String title) {
        menu(R.id.auto_snapshot_menu);
        click(alert(title), DialogInterface.BUTTON_POSITIVE);    // the opposite choice is preselected
    }

    @Test
    public void autoSnapshotAppendsEveryReadingUntilTurnedOff() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Manta2/snapshots/M2-10042.csv");
        // Rows go to the default file M2-10042.csv, and at least 3 lines are expected once a round
        // of readings has passed.
        autoSnapshot("Auto Snapshot is OFF");
        assertTrue(status().endsWith("(Auto ON)"));
        await(() -> file.exists());
        awaitReadings();
        assertTrue(Files.readAllLines(file.toPath()).size() >= 3);
        autoSnapshot("Auto Snapshot is ON");
        assertTrue(status().endsWith("(Auto OFF)"));
        // After it is turned off, the line count must not grow over the next readings.
        int rows = Files.readAllLines(file.toPath()).size();
        awaitReadings();
        assertEquals(rows, Files.readAllLines(file.toPath()).size());
    }

    private Dialog dateTime() {
        menu(R.id.setupdt_menu);
        Dialog d = dialog();
        // Callers read the date and time buttons only after this wait for EXPECT_DT_IDLE.
        await(() -> m.comm_state == MainIntf.EXPECT_DT_IDLE);
        return d;
    }

    private void finished() {
        AlertDialog done = alert("Finished");
        assertEquals("Date/Time setup done", String.valueOf(shadowOf(done).getMessage()));
        awaitReadings();
    }

    @Test
    public void dateAndTimeAreReadChangedWithThePickersAndSent() {
        Dialog d = dateTime();
        // The instrument's clock offset starts at 0, so its date shown as MM/dd/yy equals the
        // phone's today.
        String today = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date());
        assertEquals(today, ((Button) d.findViewById(R.id.date_edit)).getText().toString());
        assertTrue(((Button) d.findViewById(R.id.time_edit)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        d.findViewById(R.id.date_edit).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's months are 0-based: 2 is March, shown as 03/15/27.
        dp.updateDate(2027, 2, 15);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.findViewById(R.id.time_edit).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:05 is shown with its seconds as 00.
        tp.updateTime(8, 5);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("03/15/27", ((Button) d.findViewById(R.id.date_edit)).getText().toString());
        assertEquals("08:05:00", ((Button) d.findViewById(R.id.time_edit)).getText().toString());

        int n = instrument.commands().size();
        d.findViewById(R.id.time_ok).performClick();
        finished();
        // The commands carry the full year and a 1-based month, date 2027 03 15, then time 08 05
        // 00.
        assertEquals(List.of("date 2027 03 15", "time 08 05 00"), sentSince(n).subList(0, 2));
        d = dateTime();
        // Reopened, the dialog shows the date now set on the instrument, not the phone's.
        assertEquals("03/15/27", ((Button) d.findViewById(R.id.date_edit)).getText().toString());
        d.cancel();                            // back closes it as Cancel does
        awaitReadings();
    }

    @Test
    public void syncSendsThePhonesDateAndTimeAfterAskingWhileLogging() {
        loggingOn();
        menu(R.id.setupdt_menu);
        alert("Logging is active").cancel();
        awaitReadings();
        menu(R.id.setupdt_menu);
        click(alert("Logging is active"), DialogInterface.BUTTON_POSITIVE);
        Dialog d = dialog();
        await(() -> m.comm_state == MainIntf.EXPECT_DT_IDLE);
        int n = instrument.commands().size();
        d.findViewById(R.id.time_sync).performClick();
        finished();
        android.text.format.Time phone = new android.text.format.Time();   // the phone's clock, as the host keeps it
        phone.setToNow();
        // Time's month is 0-based, hence the +1; seconds are sent as 00.
        assertEquals(String.format("date %04d %02d %02d", phone.year, phone.month + 1, phone.monthDay), sentSince(n).get(0));
        assertTrue(sentSince(n).get(1).matches("time \\d\\d \\d\\d 00"));
    }
}
