/*
 * Reads the device location and passes it to Unity as a "latitude|longitude" string, sent to the
 * ThirdPlatform object's ReceiveLocation method. InitData must run first to supply the Activity,
 * because StartLocation uses it for both the permission checks and the location service. A cached
 * fix is tried before any live request. A permission result carrying request code 61 simply runs
 * StartLocation again.
 */
package com.torredor.hall.maplocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.dorderel.channelcore.util.LogUtil;
import com.unity3d.player.UnityPlayer;

public class LocationChannel {
    /**
     * Set only by InitData, and it must be set before StartLocation is called.
     */
    private Activity mContext;
    private int mRequestCode = 61;

    public void InitData(Activity act) {
        mContext = act;
    }

    /**
     * Sends "latitude|longitude" to Unity: the newest known fix, else the next one. Without a
     * location permission nothing is read; asking for it is the caller's (request code 61).
     */
    public void StartLocation() {
        // Either fine or coarse permission is enough, and the method stops only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.err("StartLocation: no location permission");
            return;
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Only timestamps are compared, so a GPS fix at time 1000 loses to a network fix at
            // time 1500, even if the network fix is less accurate.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            sendLocation(best);
            return;
        }
        // An empty Criteria sets no requirements, so any enabled provider may be chosen; a null
        // result means no provider is enabled, and nothing is sent.
        String provider = manager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            // The listener fires once, and passing the main looper delivers its callback on the UI
            // thread.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sendLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        }
    }

    private static void sendLocation(Location location) {
        UnityPlayer.UnitySendMessage("ThirdPlatform", "ReceiveLocation", location.getLatitude() + "|" + location.getLongitude());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other codes are ignored, and the grant results are not read because StartLocation checks
        // the permissions again itself.
        if (requestCode == mRequestCode) {
            StartLocation();
        }
    }
}
