/*
 * Looks up a supported USB device; it always returns null.
 */
package com.galnerix.manta2;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class UsbUtil {
    public static UsbDevice findSupportedDevice(Context context) {
        return null;
    }
}
