/*
 * Starts the main activity directly under Robolectric, with no Host or instrument shadow, to check
 * the opening panel for each Bluetooth state. With the adapter enabled, the scanning panel shows,
 * the status reads "Scanning..." and discovery runs. With it off, the Bluetooth-off panel shows,
 * and its button starts the system Bluetooth settings.
 */
package com.galnerix.manta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static boolean shown(MainIntf m, int id) {
        return m.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bluetoothOnOpensOnScanningPanelAndStartsDiscovery() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainIntf m = Robolectric.buildActivity(MainIntf.class).setup().get();
        assertTrue(shown(m, R.id.scanning));
        assertEquals(View.GONE, m.findViewById(R.id.bt_is_off).getVisibility());
        assertEquals("Scanning...", ((TextView) m.findViewById(R.id.status)).getText().toString());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bluetoothOffShowsItsPanelAndSettingsButtonOpensBluetoothSettings() {
        // setEnabled is not called here: the off panel is expected from the adapter's state at the
        // start of a fresh test.
        MainIntf m = Robolectric.buildActivity(MainIntf.class).setup().get();
        assertTrue(shown(m, R.id.bt_is_off));
        assertEquals(View.GONE, m.findViewById(R.id.scanning).getVisibility());
        assertEquals("Bluetooth is not enabled", ((TextView) m.findViewById(R.id.status)).getText().toString());
        m.findViewById(R.id.bt_settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
    }
}
