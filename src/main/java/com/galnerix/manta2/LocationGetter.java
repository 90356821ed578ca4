/*
 * Looks up a single location from whichever of the GPS and network providers are enabled. The
 * first update from either provider cancels the fallback timer and stops updates from both. If no
 * update arrives within 20 seconds, GetLastLocation runs on the timer's own thread. It reports the
 * newer of the providers' last known fixes, or null if there are none. The callback can therefore
 * run on either thread, and cancelRequests stops both updates and the timer.
 */
package com.galnerix.manta2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationGetter {
    public static final String TAG = "MantaLocationGetter";
    
    Timer timer = null;
    LocationManager lm = null;
    OnGotLocationListener listener = null;
    boolean gps_enabled = false, network_enabled = false;

    /**
     * This returns false, and never calls the listener, when neither provider is enabled.
     * Otherwise it returns true and the listener will be called.
     */
    public boolean getLocation(Context ctx, OnGotLocationListener listener) {
        this.listener = listener;

        if(lm == null)
            lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // If the check throws, the flag keeps its earlier value, which is false on the first call.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.d(TAG, "Exception getting state of GPS location provider", e);
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.d(TAG, "Exception getting state of network location provider", e);
        }

        // not enabled
        if(!gps_enabled && !network_enabled) {
            return false;
        }

        if(gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if(network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        if (timer != null) timer.cancel();   // a fallback still pending for an earlier request
        timer = new Timer();
        // fall back to the last known location if no update arrives in time
        timer.schedule(new GetLastLocation(), 20000);
        return true;
    }
    
    /**
     * May be called before getLocation, since both lm and timer are checked for null.
     */
    public void cancelRequests() {
        if(lm!=null) {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The timer is cancelled first so the fallback task cannot report a second location
            // once it is cancelled.
            timer.cancel();
            listener.onGotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();
            listener.onGotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            timer.cancel();    // this task is its timer's last, so the timer's thread ends after it
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if(gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if(gps_loc != null && net_loc != null) {
                // getTime is in milliseconds, and a larger value means a newer fix. On a tie, the
                // network fix is used.
                if(gps_loc.getTime() > net_loc.getTime())
                    listener.onGotLocation(gps_loc);
                else
                    listener.onGotLocation(net_loc);
                return;
            }

            if(gps_loc != null) {
                listener.onGotLocation(gps_loc);
                return;
            }
            if(net_loc != null) {
                listener.onGotLocation(net_loc);
                return;
            }
            // A null location means neither enabled provider had a last known fix, so the listener
            // must handle null.
            listener.onGotLocation(null);
        }
    }

    public interface OnGotLocationListener {
        public void onGotLocation(Location location);
    }
}
