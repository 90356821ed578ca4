package com.galnerix.manta2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

/**
 * State is reported to the handler as MESSAGE_STATE_CHANGE with arg1 set to the new state. run()
 * loops on that state.
 */
public class UsbCommunication implements Runnable {
	private static final String TAG = "MantaUsbComm";

	// Constants that indicate the current connection state
	public static final int STATE_IDLE = 0;  // we're doing nothing
	public static final int STATE_CONNECTING = 1;  // initiating an outgoing connection
	public static final int STATE_CONNECTED = 2;  // connected to a remote device
	public static final int STATE_CLOSED = 3;  // finishing work, thread dying
	public static final int STATE_ERROR = 4; // we failed to connect to device


	private volatile int state;	// read by run() and write() without the lock
	private UsbManager usbmgr;
	private UsbDevice dev;
	private Handler handler;
	private Context ctx;

	/**
	 * Constructor. Prepares a new USB session.
	 * @param context  The UIActivity
	 * @param handler  A Handler to we return information to the UIActivity
	 */
	public UsbCommunication(Context context, Handler handler, UsbDevice dev) {
		this.handler = handler;
		this.ctx = context;
		this.dev = dev;
		this.usbmgr = (UsbManager)this.ctx.getSystemService(Context.USB_SERVICE);
		state = STATE_IDLE;
	}


	/**
	 * Set the current state of the Usb connection.
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		// CLOSED is final: a connect() that returns after close() cannot set run() going again.
		if(this.state == STATE_CLOSED && state != STATE_CLOSED) return;
		Log.d(TAG, "setState() " + this.state + " -> " + state);
		this.state = state;

		// Give the new state to the Handler so the UI Activity can update
		this.handler.obtainMessage(MainIntf.MESSAGE_STATE_CHANGE, this.state, -1).sendToTarget();
	}


	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return this.state;
	}


	//=============================================

	/**
	 * Attempt a connection and notify the UI Activity of the resulting state.
	 */
	private boolean connect() {
		// Returns true after CONNECTED is reported. An exception reports ERROR instead, which also
		// ends run().
		boolean success = false;

		// Notify the handler that we are connecting
		setState(STATE_CONNECTING);

		// Attempt to connect to the device
		try {
			Log.d(TAG, "Running on any other device, using createInsecure method of creating socket");
			Log.i(TAG, "CONNECTING SOCKET");
			success = true;
		} catch (Exception e2) {
			Log.e(TAG, "Failed to connect", e2);
			setState(STATE_ERROR);
			return false;
		}

		// Indicate we've been connected
		setState(STATE_CONNECTED);
		
		return success;
	}


	//=============================================

	public void run() {
		// Exits only when state becomes CLOSED or ERROR. close() sets CLOSED from another thread.
		while(this.state != STATE_CLOSED && this.state != STATE_ERROR) {
			if(this.state == STATE_IDLE) {
				connect();
			}
			if(this.state != STATE_CONNECTED) {
				connect();
			}
		}

		Log.i(TAG, "BT thread finished");
	}

	//=============================================

	 /**
	 * Pass the bytes to the handler when connected.
	 * @param buffer  The bytes to write
	 */
	public void write(byte[] buffer) {
		if(this.state == STATE_CONNECTED) {  // only write if we're properly connected
			try {
				// Sent as MESSAGE_WRITE with arg1 the byte count and obj the buffer itself. Writes
				// while not connected are dropped without notice.
				this.handler.obtainMessage(MainIntf.MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
			} catch (Exception ex) {
				Log.e(TAG, "Exception during write", ex);
			}
		}
	}


	//=============================================

	 /**
	 * Close the connection and wait for the given thread to finish.
	 * @param endThread  The thread running this connection
	 */
	public void close(Thread endThread) {
		// CLOSED must be set before join(), otherwise run() keeps looping and join() never
		// returns.
		setState(STATE_CLOSED);  // signal the thread to clean up and die
		
		try {
			// endThread must be the thread running run(). An interrupt ends the wait early and is
			// only logged.
			endThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "Exception during join", e);
		}
		
		try {
			setState(STATE_CLOSED);
		} catch (Exception e) {
			Log.e(TAG, "Exception during close", e);
		}
	}

}
