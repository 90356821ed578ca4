package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * STAND-IN, the host's part: a Robolectric shadow of BluetoothDevice that hands each serial socket
 * the app opens to the Instrument registered under the device's address, so the instrument serves
 * that connection over the socket's pipes; an instrument out of range fails the connect, a slow one
 * holds it. Use with @Config(shadows = InstrumentShadow.class).
 */
@Implements(BluetoothDevice.class)
public class InstrumentShadow extends ShadowBluetoothDevice {
    public static final Map<String, Instrument> instruments = new ConcurrentHashMap<>();

    @RealObject BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        Instrument instrument = instruments.get(device.getAddress());
        if (instrument != null) {
            ShadowBluetoothSocket pipes = Shadows.shadowOf(socket);
            if (instrument.outOfRange) {
                pipes.setConnectException(new IOException("out of range"));   // thrown by connect on a closed socket
                socket.close();
                return socket;
            }
            if (instrument.slow) {
                pipes.blockConnect();
                instrument.answer = pipes::unblockConnect;
            }
            instrument.attach(socket, pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
        }
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
