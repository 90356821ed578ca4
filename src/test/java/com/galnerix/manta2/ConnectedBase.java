package com.galnerix.manta2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Instrument;
import standin.InstrumentShadow;

/** The app started in its host and connected to the instrument stand-in, readings on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstrumentShadow.class)
public abstract class ConnectedBase {
    protected Host host;
    protected Instrument instrument;
    protected MainIntf m;

    /** Host and instrument settings that must be in place before the app starts. */
    protected void beforeStart() {
    }

    @Before
    public void connect() {
        Review.snapshot_file_name = null;      // a new process, as each test stands for one
        host = new Host();
        instrument = host.instrument;
        RuntimeEnvironment.getApplication().getSharedPreferences("Manta", Context.MODE_PRIVATE)
                .edit().putInt("scroll_interval", 1).commit();
        beforeStart();
        m = host.start();
        host.discover(host.device);
        await(() -> readings().getCount() > 0 && m.comm_state == MainIntf.EXPECT_DATA);
    }

    @After
    public void close() {
        if (!m.isFinishing()) host.controller.pause().stop().destroy();
    }

    protected static void await(BooleanSupplier done) {
        assertTrue("timed out", Host.runUntil(done, 15000));
    }

    protected ListView readings() {
        return m.findViewById(R.id.center_list);
    }

    protected Map<?, ?> row(int i) {
        return (Map<?, ?>) readings().getItemAtPosition(i);
    }

    protected String status() {
        return ((TextView) m.findViewById(R.id.status)).getText().toString();
    }

    /** Commands the app sent after the n-th one. */
    protected List<String> sentSince(int n) {
        List<String> all = instrument.commands();
        return all.subList(n, all.size());
    }

    /** Opens the `more` menu and taps the item, as a user does. */
    protected void menu(int itemId) {
        m.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isEnabled());
        popup.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Waits for a new alert dialog with this title to show, and returns it. */
    protected AlertDialog alert(String title) {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a custom dialog (not an alert) to show, and returns it. */
    protected Dialog dialog() {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof AlertDialog)
                    && !(d instanceof android.app.ProgressDialog);
        });
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    protected void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logging turned on from the menu, the status showing it, readings flowing again. */
    protected void loggingOn() {
        menu(R.id.log_on_menu);
        await(() -> status().startsWith("Logging ON "));
        awaitReadings();
    }

    private Intent sensorsRequest;

    /** Sensors setup from the menu: SensorsFrontend as the app starts it, for a result. */
    protected SensorsFrontend openSensorsSetup() {
        menu(R.id.manta_sp_menu);
        await(() -> m.comm_state == MainIntf.EXPECT_SP_IDLE);
        sensorsRequest = shadowOf(m).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SensorsFrontend.class, sensorsRequest).setup().get();
    }

    /** Hands the finished SensorsFrontend's result back to the app. */
    protected void returnResult(SensorsFrontend done) {
        shadowOf(m).receiveResult(sensorsRequest, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Readings are flowing again after a menu job. */
    protected void awaitReadings() {
        int before = instrument.commands().size();
        await(() -> m.comm_state == MainIntf.EXPECT_DATA && instrument.commands().size() >= before);
        Object first = row(0).get("data");
        await(() -> row(0).get("data1") == first);
    }
}
