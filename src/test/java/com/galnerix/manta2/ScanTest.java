/*
 * Drives the app before any connection, through Host. Host grants permissions, enables the adapter
 * and bonds the instrument's device before the activity starts. Each test then feeds discovery
 * results through host.discover and turns the main looper until the expected state appears. The
 * tests cover the results list and its remembered name filter, and tapping a paired or an unpaired
 * entry. They also cover a failed or interrupted connection attempt falling back to scanning, and
 * the connect-by-MAC dialog, which validates, connects and remembers the address.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Instrument;
import standin.InstrumentShadow;

/** Scanning, the name filter, picking from the list and connecting by MAC: the app before it is connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstrumentShadow.class)
public class ScanTest {
    private Host host;
    private MainIntf m;
    /**
     * Two more devices for the lists: one named but not bonded, one bonded with no name. The first
     * test shows the list leaves the nameless one out.
     */
    private BluetoothDevice unpaired, nameless;

    @Before
    public void start() {
        // The extra devices are paired before start(), so the adapter knows them from the
        // activity's first scan, as it knows the instrument's device from Host's constructor.
        host = new Host();
        unpaired = host.pair("00:0E:EA:CF:20:77", "Manta2-20077", BluetoothDevice.BOND_NONE);
        nameless = host.pair("00:0E:EA:CF:30:01", null, BluetoothDevice.BOND_BONDED);
        m = host.start();
    }

    @After
    public void stop() {
        // host.controller refers to the latest start(), so after a restart only the newest
        // activity is taken down here, in lifecycle order.
        if (!m.isFinishing()) host.controller.pause().stop().destroy();
    }

    private boolean shown(int id) {
        return m.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> listed() {
        ListView results = m.findViewById(R.id.results);
        List<String> l = new ArrayList<>();
        // Each row is read as its String form, which the tests expect as the name, a newline and a
        // bracketed bond note.
        for (int i = 0; i < results.getCount(); i++) l.add(String.valueOf(results.getItemAtPosition(i)));
        return l;
    }

    private void tap(int position) {
        ListView results = m.findViewById(R.id.results);
        // A click through the ListView itself with no child view, so the item listener gets the
        // row number as both position and id.
        results.performItemClick(null, position, position);
    }

    private AlertDialog typeInto(String text) {
        // The dialog must already be open; its content view is taken to be the EditText to fill.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        return d;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void awaitConnected() {
        // Connected means comm_state has reached EXPECT_DATA and center_list has rows; runUntil
        // turns the main looper for up to 15 s waiting for both.
        assertTrue(Host.runUntil(() -> m.comm_state == MainIntf.EXPECT_DATA && ((ListView) m.findViewById(R.id.center_list)).getCount() > 0, 15000));
    }

    @Test
    public void scanListsNamedDevicesWithTheirBondStateAndNoneFoundSaysSo() {
        // host.device is bonded and named, unpaired is named only, and nameless is bonded only, so
        // two rows come back in that order.
        host.discover(host.device, unpaired, nameless);
        assertTrue(shown(R.id.results));
        assertEquals(List.of("Manta2-10042\n[Paired]", "Manta2-20077\n[Open settings to pair]"), listed());
        assertNull(m.bt);

        // A second scan that finds nothing replaces the list with the no-results view.
        m.findViewById(R.id.scan_btn).performClick();
        assertTrue(shown(R.id.scanning));
        assertTrue(host.adapter.isDiscovering());
        host.discover();
        assertTrue(shown(R.id.results_no_mantas));
        assertFalse(shown(R.id.results));
    }

    @Test
    public void snapshotBeforeAnyDataSaysNoDataYet() {
        assertFalse(m.findViewById(R.id.snapshot_btn).isEnabled());
        host.discover(host.device);
        // No row is tapped: finding just the paired instrument while a scan runs is enough for the
        // button to become enabled.
        assertTrue(Host.runUntil(() -> m.findViewById(R.id.snapshot_btn).isEnabled(), 15000));
        m.findViewById(R.id.snapshot_btn).performClick();
        assertEquals("No data yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledScanListsEvenTheOnePairedDeviceAndTheInstrumentsMenuItemsStayOff() {
        // With the scan cancelled first, the same single paired device is only listed and no
        // connection follows, unlike the previous test.
        m.findViewById(R.id.cancel_scan).performClick();
        assertFalse(host.adapter.isDiscovering());
        host.discover(host.device);
        assertEquals(List.of("Manta2-10042\n[Paired]"), listed());
        assertNull(m.bt);
        // The overflow popup is opened only to check that three items are disabled while
        // unconnected.
        m.findViewById(R.id.more).performClick();
        for (int item : new int[] {R.id.scroll_menu, R.id.manta_sp_menu, R.id.view_snapshots_menu})
            assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item).isEnabled());
    }

    @Test
    public void tappingAPairedDeviceConnectsAndAnUnpairedOneOpensBluetoothSettings() {
        host.discover(host.device, unpaired);
        // Row 1 is the unpaired device: tapping it starts the system Bluetooth settings and does
        // not connect.
        tap(1);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
        assertNull(m.bt);
        tap(0);
        awaitConnected();
        // picked_device holds the tapped row's address, here Host.MAC.
        assertEquals(Host.MAC, m.picked_device);
    }

    @Test
    public void nameFilterKeepsMatchingNamesInAnyCaseAndIsRemembered() {
        m.findViewById(R.id.change_scan_filter).performClick();
        AlertDialog d = typeInto(" manta2-2 ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();
        // The typed " manta2-2 " is shown trimmed, and matching ignores case: it keeps
        // Manta2-20077 and drops Manta2-10042.
        assertEquals("Filter: manta2-2", ((TextView) m.findViewById(R.id.disp_scan_filter)).getText().toString());
        host.discover(host.device, unpaired);
        assertEquals(List.of("Manta2-20077\n[Open settings to pair]"), listed());

        // A full teardown and a new activity still show the filter, so it outlasts the activity.
        host.controller.pause().stop().destroy();
        m = host.start();
        assertEquals("Filter: manta2-2", ((TextView) m.findViewById(R.id.disp_scan_filter)).getText().toString());

        // the menu item edits the same filter; empty lists every named device on the next scan
        m.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item opens the same edit dialog, prefilled with the stored filter.
        popup.getMenu().performIdentifierAction(R.id.scan_filter_menu, 0);
        assertEquals("manta2-2", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        typeInto("").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        m.findViewById(R.id.scan_btn).performClick();
        // An empty filter shows as "No filter", and both named devices are listed again.
        assertEquals("No filter", ((TextView) m.findViewById(R.id.disp_scan_filter)).getText().toString());
        host.discover(host.device, unpaired);
        assertEquals(2, listed().size());
    }

    @Test
    public void aFailedConnectionScansAgainAndTheDeviceFoundThenConnects() {
        // With outOfRange set, the attempt is expected to end with no connection and the scanning
        // panel back; clearing it lets the next discovery connect.
        host.instrument.outOfRange = true;
        host.discover(host.device);
        assertTrue(Host.runUntil(() -> m.bt == null && shown(R.id.scanning), 15000));
        host.instrument.outOfRange = false;
        host.discover(host.device);
        awaitConnected();
    }

    @Test
    public void scanningWhileTheInstrumentIsSlowToAnswerEndsTheConnectionAttempt() throws Exception {
        Instrument instrument = host.instrument;
        // slow holds the connection attempt until the test runs answer, which the instrument
        // publishes once the app has started connecting.
        instrument.slow = true;
        host.discover(host.device);
        assertTrue(Host.runUntil(() -> instrument.answer != null, 15000));
        Thread main = Thread.currentThread();
        CountDownLatch closed = new CountDownLatch(1);
        AtomicBoolean hung = new AtomicBoolean();
        // The helper thread waits until this thread blocks inside the scan click, then releases
        // the pending connect through answer. If the click has not returned within 5 s, it sets
        // hung and interrupts this thread so the test fails and does not hang.
        Thread answering = new Thread(() -> {
            try {
                while (main.getState() != Thread.State.WAITING) Thread.sleep(10);   // the app waits for the attempt to end
                instrument.answer.run();
                if (!closed.await(5, TimeUnit.SECONDS)) {
                    hung.set(true);
                    main.interrupt();
                }
            } catch (InterruptedException e) {
            }
        });
        answering.start();
        // The click runs on this thread and returns only after the pending attempt has ended;
        // countDown then tells the helper that it returned.
        m.findViewById(R.id.scan_btn).performClick();
        closed.countDown();
        // The click returned without the helper's interrupt, the attempt was dropped, and scanning
        // is shown again.
        assertFalse(hung.get());
        assertNull(m.bt);
        assertTrue(shown(R.id.scanning));
    }

    @Test
    public void connectByMacTakesLowerCaseRejectsABadOneAndRemembersTheLast() {
        m.findViewById(R.id.by_mac).performClick();
        // G is not a hex digit, so the address is refused with a toast and nothing connects.
        typeInto("00:0E:EA:CF:10:4G").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Invalid MAC", ShadowToast.getTextOfLatestToast());
        assertNull(m.bt);

        m.findViewById(R.id.by_mac).performClick();
        // Lower-case input is accepted; picked_device then holds it in the upper-case form of
        // Host.MAC.
        typeInto("00:0e:ea:cf:10:42").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitConnected();
        assertEquals(Host.MAC, m.picked_device);

        m.findViewById(R.id.by_mac).performClick();
        // Reopening the dialog prefills the last address, in upper case.
        assertEquals(Host.MAC, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }
}
