/*
 * Checks in Robolectric that LocationChannel reads a location through the platform LocationManager
 * and sends it to ThirdPlatform.ReceiveLocation as "latitude|longitude". UnityPlayer keeps the
 * result in its static messages list. Each test clears that list, enables the GPS provider on the
 * shadow LocationManager, and initialises a fresh channel with a new activity. Locations are fed
 * with simulateLocation and permissions are granted through the shadow application.
 */
package com.torredor.hall.maplocation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationChannelTest {
    private Application app;
    private ShadowLocationManager locations;
    private LocationChannel channel;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        channel = new LocationChannel();
        channel.InitData(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Builds a GPS location at the given coordinates, stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Answers a fine-location permission request with 0, PackageManager.PERMISSION_GRANTED, then
     * runs what was posted to the main looper.
     */
    private void grantedAnswer(int requestCode) {
        channel.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGrantedAnswerSendsTheKnownLocationToUnity() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.simulateLocation(fix(31.2304, 121.4737));
        // The same granted answer under request code 62 sends nothing; only 61 reads the last
        // known location.
        grantedAnswer(62);
        assertTrue(UnityPlayer.messages.isEmpty());
        grantedAnswer(61);
        assertEquals(Collections.singletonList("ThirdPlatform.ReceiveLocation(31.2304|121.4737)"), UnityPlayer.messages);
    }

    @Test
    public void withoutAFixTheNextOneIsSentAndWithoutPermissionNothingIsRead() {
        // Without any location permission nothing is read. After coarse permission no location is
        // known yet, so nothing is sent until one arrives.
        channel.StartLocation();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        channel.StartLocation();
        assertTrue(UnityPlayer.messages.isEmpty());
        locations.simulateLocation(fix(1, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // Java prints the doubles, so 1 and 2 appear as 1.0 and 2.0.
        assertEquals(Collections.singletonList("ThirdPlatform.ReceiveLocation(1.0|2.0)"), UnityPlayer.messages);
    }
}
