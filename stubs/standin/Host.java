package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import com.galnerix.manta2.MainIntf;

/**
 * STAND-IN for the phone the app runs on, under Robolectric: permissions granted, storage mounted,
 * Bluetooth on with a paired instrument, a location provider, discovery broadcasts, and a main
 * looper kept running while the app talks to the instrument.
 */
public class Host {
    public static final String MAC = "00:0E:EA:CF:10:42";
    public static final String NAME = "Manta2-10042";

    public final Instrument instrument = new Instrument();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    public ActivityController<MainIntf> controller;

    /** Host state before the app starts: call from a test run with @Config(shadows = InstrumentShadow.class). */
    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(adapter).setEnabled(true);
        device = pair(MAC, NAME, BluetoothDevice.BOND_BONDED);
        InstrumentShadow.instruments.clear();
        InstrumentShadow.instruments.put(MAC, instrument);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public BluetoothDevice pair(String mac, String name, int bond) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bond);
        return d;
    }

    public MainIntf start() {
        controller = Robolectric.buildActivity(MainIntf.class).setup();
        return controller.get();
    }

    /** Discovery as the system reports it: one ACTION_FOUND per device, then DISCOVERY_FINISHED. */
    public void discover(BluetoothDevice... found) {
        Context app = RuntimeEnvironment.getApplication();
        for (BluetoothDevice d : found)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix from the GPS provider, as the phone would report it now. */
    public Location fix(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        return l;
    }

    /** Runs the main looper, as the phone does, until the condition holds; false after timeoutMs. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            looper.poll(20);
            looper.idleFor(Duration.ofMillis(20));
        }
        return true;
    }
}
