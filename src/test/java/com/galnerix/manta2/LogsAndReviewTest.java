/*
 * Covers moving files off the instrument and browsing them in Review. The tests download a chosen
 * log to external storage and open it, delete a log on the instrument after confirmation, and back
 * out of the file list in each way. They also fetch the calibration log and save a renamed copy.
 * Review's spinner, two-decimal table and share, delete and close actions are checked over files
 * written under Manta2. review() builds Review from the intent the app started and lets the main
 * looper run briefly, so the table is loaded before any assertions.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LogsAndReviewTest extends ConnectedBase {
    /**
     * The app's folder on external storage; logs and snapshots sit under it.
     */
    private final File base = new File(Environment.getExternalStorageDirectory(), "Manta2");

    /**
     * A negative position leaves nothing checked, so the buttons can be tested with no file
     * picked.
     */
    private AlertDialog chooseLog(int position) {
        menu(R.id.download_logs_menu);
        AlertDialog d = alert("Choose log file");
        if (position >= 0) d.getListView().setItemChecked(position, true);
        return d;
    }

    private Review review(Intent started) {
        // Checks that the started intent targets Review before building the activity from it.
        assertEquals(Review.class.getName(), started.getComponent().getClassName());
        ActivityController<Review> c = Robolectric.buildActivity(Review.class, started).setup();
        // Running the looper 50 ms lets the work Review posts on start finish before its table is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c.get();
    }

    @Test
    public void downloadListsFilesWithSizesSavesTheChosenOneAndOpensReview() throws Exception {
        AlertDialog d = chooseLog(0);
        ListAdapter files = d.getListView().getAdapter();
        assertEquals(1, files.getCount());                         // CAL.LOG left out
        // Each item is the file name followed by its size in brackets.
        assertTrue(String.valueOf(files.getItem(0)).matches("LOG1\\.CSV \\[\\d+\\]"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The toast marks the end of the download; the saved file and the started intent are
        // checked only after it.
        await(() -> "Log succesfully saved".equals(toast()));

        List<String> saved = Files.readAllLines(new File(base, "logs/LOG1.CSV").toPath());
        // Four lines in all: the header line followed by the data rows.
        assertEquals(4, saved.size());
        assertEquals("Date_MMDDYY,Time_HHMMSS,Temp_Deg_C,SpCond_uS_cm,pH_units,LDO_mg_l,Depth_m", saved.get(0));
        Intent started = shadowOf(m).getNextStartedActivity();
        assertEquals("LOG1.CSV", started.getStringExtra("logfile"));
        // Review receives the connected instrument's serial as devsn.
        assertEquals(m.picked_device_sn, started.getStringExtra("devsn"));
        Review r = review(started);
        // data2 keeps the file's columns, so index 2 is Temp, after date and time. Row 0 holds the
        // label built from Temp_Deg_C.
        assertEquals("Temp °C", r.data2[0][2]);
        assertEquals("21.5", r.data2[1][2]);
        awaitReadings();
    }

    @Test
    public void deleteAsksThenTheInstrumentDeletesTheFile() {
        // On the file list the neutral button deletes, and it asks for confirmation first.
        click(chooseLog(0), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = alert("Confirmation");
        assertEquals("Delete LOG1.CSV from the instrument?", String.valueOf(shadowOf(confirm).getMessage()));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        await(() -> "Successfully deleted".equals(toast()));
        assertTrue(instrument.commands().contains("delete LOG1.CSV"));
        awaitReadings();
        // The instrument's file map no longer holds LOG1.CSV after the delete command.
        assertFalse(instrument.files.containsKey("LOG1.CSV"));
    }

    @Test
    public void cancelOrNoPickPutsTheReadingsBack() {
        // Every way out must end with readings again: Cancel; OK or Delete with no file checked;
        // back; and back on the delete confirmation.
        click(chooseLog(0), DialogInterface.BUTTON_NEGATIVE);
        awaitReadings();
        click(chooseLog(-1), DialogInterface.BUTTON_POSITIVE);
        awaitReadings();
        click(chooseLog(-1), DialogInterface.BUTTON_NEUTRAL);
        awaitReadings();
        chooseLog(0).cancel();                 // back closes it as Cancel does
        awaitReadings();
        click(chooseLog(0), DialogInterface.BUTTON_NEUTRAL);
        alert("Confirmation").cancel();
        awaitReadings();
    }

    @Test
    public void calibrationLogOpensInReviewWhoseSaveWritesANewUpperCasedCsv() throws Exception {
        menu(R.id.callog_menu);
        // The app writes CALLOG.csv under logs and returns to EXPECT_DATA; both are awaited before
        // the started intent is read.
        await(() -> new File(base, "logs/CALLOG.csv").exists() && m.comm_state == MainIntf.EXPECT_DATA);
        Intent started = shadowOf(m).getNextStartedActivity();
        assertNotNull(started);
        // The calibration log lines reach Review as a string list extra, three of them here.
        assertEquals(3, started.getStringArrayListExtra("callog").size());
        Review r = review(started);
        // For the calibration log, Review shows Save and hides the file spinner.
        assertEquals(View.VISIBLE, r.findViewById(R.id.save).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.logs).getVisibility());
        assertEquals("pH_units", r.data2[1][2]);
        r.findViewById(R.id.share_current).performClick();
        // Share starts a chooser, and the send intent is carried in its EXTRA_INTENT.
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("CALLOG.csv", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        r.findViewById(R.id.save).performClick();
        AlertDialog d = alert("Enter file name");
        ((EditText) shadowOf(d).getView()).setText("river cal");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Files.readAllLines(new File(base, "logs/CALLOG.csv").toPath()),
                Files.readAllLines(new File(base, "logs/RIVER CAL.csv").toPath()));
        awaitReadings();
    }

    @Test
    public void noCalibrationLogOnTheInstrumentSaysSo() {
        // With CAL.LOG gone from the instrument, the menu item shows a toast and readings resume.
        instrument.files.remove("CAL.LOG");
        menu(R.id.callog_menu);
        await(() -> "No calibration log present".equals(toast()));
        awaitReadings();
    }

    private void writeSnapshots(String... names) throws Exception {
        File dir = new File(base, "snapshots");
        dir.mkdirs();
        // Each file has quoted headers, then a row with 21.56789, 7.1 and the file's name as note,
        // then a row with -2.567, 8.40 and an empty note.
        for (String n : names)
            Files.write(new File(dir, n + ".csv").toPath(), List.of("\"Temp_Deg_C\", \"pH_units\", \"Annotation\"",
                    "21.56789, 7.1, \"" + n + "\"", "-2.567, 8.40, \"\""));
    }

    @Test
    public void reviewSwitchesFilesShowsLabelsAndTwoDecimalsSharesDeletesAndCloses() throws Exception {
        writeSnapshots("alpha", "beta");
        Review.snapshot_file_name = "SITE_A";  // where new snapshots go: not a file shown here
        m.findViewById(R.id.review).performClick();
        Review r = review(shadowOf(m).getNextStartedActivity());
        Spinner logs = r.findViewById(R.id.logs);
        assertEquals(2, logs.getCount());
        assertEquals("alpha", logs.getSelectedItem());
        assertEquals("Temp °C", r.data2[0][0]);
        // 21.56789 shows as 21.56 and -2.567 as -2.56, so digits past two are dropped, not
        // rounded; 8.40 shows as 8.4, without the trailing zero.
        assertEquals("21.56", r.data2[1][0]);
        assertEquals("-2.56", r.data2[2][0]);
        assertEquals("8.4", r.data2[2][1]);
        assertEquals("alpha", r.data2[1][2]);
        assertEquals(1, r.grid2.getHeaderViewsCount());          // the labels row heads the grid

        logs.setSelection(1);
        // Idling lets the spinner's selection handling run and reload data2 from beta.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("beta", r.data2[1][2]);

        r.findViewById(R.id.share_current).performClick();
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("beta.csv", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Share all sends every snapshot file in one intent; beta is second, after alpha.
        r.findViewById(R.id.share_all).performClick();
        send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> all = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("beta.csv", all.get(1).getLastPathSegment());

        r.findViewById(R.id.delete_current).performClick();
        AlertDialog d = alert("Confirm");
        assertEquals("Delete beta snapshot file?", String.valueOf(shadowOf(d).getMessage()));
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(base, "snapshots/beta.csv").exists());
        // The spinner drops the deleted file straight away.
        assertEquals(1, logs.getCount());

        r.findViewById(R.id.delete_all).performClick();
        click(alert("Confirm"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(base, "snapshots/alpha.csv").exists());
        // With no files left, Review shows the toast and finishes.
        assertEquals("No snapshots saved", toast());
        assertTrue(r.isFinishing());
    }

    @Test
    public void viewSnapshotsWithNoneSavedSaysSoAndCloseFinishes() throws Exception {
        menu(R.id.view_snapshots_menu);
        // Waits until the app has started an activity, then builds Review from that intent.
        await(() -> shadowOf(m).peekNextStartedActivity() != null);
        Review r = review(shadowOf(m).getNextStartedActivity());
        // An empty snapshots folder gives a toast, and Review finishes.
        assertEquals("No snapshots saved", toast());
        assertTrue(r.isFinishing());

        Files.createDirectories(new File(base, "logs").toPath());
        Files.write(new File(base, "logs/LOG7.CSV").toPath(), List.of("Temp_Deg_C", "20.5"));
        Files.write(new File(base, "logs/CALLOG.csv").toPath(), List.of("Date"));
        menu(R.id.view_logs_menu);
        r = review(shadowOf(m).getNextStartedActivity());
        assertEquals(1, ((Spinner) r.findViewById(R.id.logs)).getCount());         // CALLOG.csv left out
        assertEquals("LOG7.CSV", ((Spinner) r.findViewById(R.id.logs)).getSelectedItem());
        r.findViewById(R.id.share_current).performClick();
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject comes from the review_log_for_manta string filled with the instrument's
        // serial.
        assertEquals(r.getString(R.string.review_log_for_manta, m.picked_device_sn), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("20.5", r.data2[1][0]);
        r.findViewById(R.id.close).performClick();
        assertTrue(r.isFinishing());
    }
}
