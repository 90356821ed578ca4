package com.galnerix.manta2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/*
 * This class handles all Bluetooth comm with the Manta.
 * The connection/comm is handled in its own thread. Once the state is
 * STATE_CLOSED the thread ends, so instantiate a new one to reconnect.
 * Example of use:
 *     // Start BT connection
 *     bluetooth_comm = new BluetoothCommunication(this, bluetooth_handler);
 *     bluetooth_comm.MantaDeviceAddr = this.MantaDeviceAddr;
 *     bluetooth_comm.ConnectionMethod = this.ConnectionMethod;
 *     bluetooth_thread = new Thread(bluetooth_comm);
 *     bluetooth_thread.start();
 *  
 * Then we can send messages using:
 *     bluetooth_comm.write(COMMAND_STRING.getBytes())
 *     
 * Events are posted to the handler:
 *    MESSAGE_STATE_CHANGE: arg1 is the new state.
 *    MESSAGE_READ: data received from the Manta, arg1 is the number of bytes
 *                  read and obj is the raw byte buffer.
 *    MESSAGE_WRITE: echo of written data, arg1 is its length and obj the bytes.
 */ 
public class BluetoothCommunication implements Runnable {
    private static final String TAG = "MantaComm";

    /**
     * connect() reads this, so it must be assigned before the thread starts.
     */
    public String MantaDeviceAddr = "00:00:00:00:00:00";
    public int ConnectionMethod = MainIntf.METHOD_INSECURE;

    // Constants that indicate the current state of the bluetooth connection
    public static final int STATE_IDLE = 0;       // we're idle... not connected nor attempting
    public static final int STATE_CONNECTING = 1; // trying to connect to a device
    public static final int STATE_CONNECTED = 2;  // connected to device
    public static final int STATE_CLOSED = 3;    // You can't reconnect once in this state
    public static final int STATE_ERROR = 4;    // error state. need to close.
    
    private BluetoothSocket sock = null;
    private BluetoothDevice device = null;
    private InputStream iStream = null;
    private OutputStream oStream = null;
    
    private final BluetoothAdapter adapter;
    private Handler handler;
    
    // Standard serial port profile UUID
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set only through setState() after construction, so every change is posted to the handler as
     * MESSAGE_STATE_CHANGE. Volatile, as run() and write() read it without the lock that close()
     * sets it under.
     */
    private volatile int state;

    /* Run this with a separate thread.
     * While idle or not connected it attempts to connect; once connected it
     * reads incoming data and posts it to the handler. The loop ends when the
     * state becomes STATE_CLOSED or STATE_ERROR, or when the connection is lost.
     */
    @Override
    public void run() {
        // connect() sets ERROR on a bad address or socket failure and CLOSED when the device is
        // not bonded, so any failed attempt ends the thread.
        while(state != STATE_CLOSED && state != STATE_ERROR) {
            if(state == STATE_IDLE)
                connect();
            
            if(state != STATE_CONNECTED && state != STATE_CLOSED && state != STATE_ERROR)
                connect(); // try to connect again
                
            if( state == STATE_CONNECTED ) {
                try {
                    // Polling available() instead of a blocking read() lets the loop come back to
                    // the state check, so close() can end the thread.
                    int bytes = iStream.available();
                    if(bytes > 0) {
                        byte[] buf = new byte[bytes];
                        // TODO: is it possible that the iStream.read() returns 0 when
                        //  iStream.available() did NOT return 0? If so, we'd have
                        //  a message with 0 bytes and it will confuse the receiving side.
                        int readBytes = iStream.read(buf);
                        // buf is sized from available(), so readBytes may be smaller than
                        // buf.length; receivers must use arg1, not the array length.
                        Message msg = handler.obtainMessage(MainIntf.MESSAGE_READ, readBytes, -1, buf);
                        msg.sendToTarget();
                    }
                } catch(IOException e) {
                    Log.e(TAG, "Connection Lost", e);
                    // The thread ends here with the state left at IDLE rather than CLOSED. write()
                    // then sends nothing, and a new instance is needed to reconnect.
                    setState(STATE_IDLE);
                    break;
                }
            }
        }
        Log.i(TAG, "BT thread finished");
    }

    public BluetoothCommunication(Context context, Handler handler) {
        this.handler = handler;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_IDLE;
    }

    /**
     * Set the current state of the connection
     * @param st  An integer defining the current connection state
     */
    private synchronized void setState(int st) {
        // CLOSED is final: a connect() that returns after close() cannot set the thread going again.
        if(state == STATE_CLOSED && st != STATE_CLOSED) return;
        Log.d(TAG, "setState() " + state + " -> " + st);
        state = st;
        // Give the new state to the Handler so the UI Activity can update
        Message msg = handler.obtainMessage(MainIntf.MESSAGE_STATE_CHANGE, state, -1);
        msg.sendToTarget();
    }

    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return state;
    }

    @SuppressLint("NewApi")
	private boolean connect() {
        Log.i(TAG, "connect() to addr: " + MantaDeviceAddr);

        // The format is checked first so a malformed address becomes STATE_ERROR.
        // getRemoteDevice() throws IllegalArgumentException for it.
        if(!BluetoothAdapter.checkBluetoothAddress(MantaDeviceAddr)) {
            Log.e(TAG, "Incorrect MAC address format");
            setState(STATE_ERROR);
            return false;
        }

        try {
            device = adapter.getRemoteDevice(MantaDeviceAddr);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "Cannot get remote device", e);
            setState(STATE_ERROR);
            return(false);
        }
        
        // Only proceed when the device is bonded.
        if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
        	// not bonded so we close.
        	setState(STATE_CLOSED);
        	return false;
        }
        
        // CONNECTING is announced only once the device is known to be bonded.
        setState(STATE_CONNECTING);
        try {
        	// On the Pantech P4100 the socket is created through the
            // createRfcommSocket method via reflection, falling back to the
            // insecure socket if that fails.
        	if(Build.PRODUCT.equals("PantechP4100")) {
                Log.d(TAG, "Running on Pantech, using reflection method of creating socket");
                boolean succeeded = false;
                try {
                    // Reflection opens an RFCOMM socket on channel 1. Any reflection failure falls
                    // through to the service-record socket below.
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    sock = (BluetoothSocket)m.invoke(device, 1);
                    succeeded = true;
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                }
                if (!succeeded) {
                    Log.d(TAG, "connect with reflection method failed, falling back to standard method");
                    sock = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                }
        	} else {
                Log.d(TAG, "Running on any other device, using createInsecure method of creating socket");
        		sock = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
        	}
            Log.i(TAG, "CONNECTING SOCKET");
            // Blocks until connected or an IOException. The streams are fetched only after a
            // successful connect.
            sock.connect();
            oStream = sock.getOutputStream();
            iStream = sock.getInputStream();
        } catch(IOException e) {
            Log.e(TAG, "Failed to connect", e);
            setState(STATE_ERROR);
            return(false);
        }

        setState(STATE_CONNECTED);
        return true;
    }

    /* Write some data to the manta
     */
    public void write(byte[] b) {
        // Data is dropped silently unless connected. A write failure is only logged and leaves the
        // state unchanged.
        if(state == STATE_CONNECTED) {
            try {
                oStream.write(b);
                // The echo (MESSAGE_WRITE) is posted only after a successful write, and obj is the
                // caller's own array.
                Message msg = handler.obtainMessage(MainIntf.MESSAGE_WRITE, b.length, -1, b);
                msg.sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }
    }
    
    // Close the connection
    public void close(Thread t) {
        // Setting the closed state makes the thread loop end.
        setState(STATE_CLOSED);
        try {
            // Must be called from a thread other than t, or join() never returns. join() also
            // waits out a connect() that is still blocking.
            t.join();
        } catch(InterruptedException e) {
            Log.e(TAG, "Exception during join", e);
        }
        
        // Thread is finished. Close down the I/O streams and socket
        try {
            // Streams are closed before the socket. If one close throws, the rest are skipped and
            // the fields keep their old values.
            if(oStream != null) {
                oStream.close();
            }
            if(iStream != null) {
                iStream.close();
            }
            if(sock != null) {
                sock.close();
            }
            oStream = null;
            iStream = null;
            sock = null;
            // This posts a second CLOSED change to the handler after the one at the start of
            // close().
            setState(STATE_CLOSED);
        } catch(IOException e) {
            Log.e(TAG, "Exception during close", e);
        }
    }
}
