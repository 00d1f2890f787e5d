/*
 * Checks MainActivity's two launch paths under Robolectric. With permission, the activity starts
 * GpsTrackingService at once with the launch intent's cookie and token. Without permission, it
 * asks first and starts the service only after the answer. Robolectric records started services
 * instead of running them, so the first test builds the service from the recorded intent and then
 * reads the shown state after a pause and resume.
 */
package com.quanoro.pidecerca360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import delivery.DeliveryServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("gps_tracking", Context.MODE_PRIVATE);
    /**
     * The same cookie and token as the service tests, so the local server accepts them.
     */
    private final Intent launch = new Intent(app, MainActivity.class)
        .putExtra(GpsTrackingService.EXTRA_COOKIE, GpsTrackingServiceTest.COOKIE)
        .putExtra(GpsTrackingService.EXTRA_CSRF, GpsTrackingServiceTest.CSRF);

    @Test
    public void launchStartsSharingAndShowsTheState() throws Exception {
        // Started before the activity so server_url already points at this server when the service
        // sends.
        DeliveryServer server = GpsTrackingServiceTest.startServer(preferences, false);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // No fix is simulated in this test, so this last known fix is the only one; location()
            // stamps it at the current shadow time, which keeps it fresh.
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                GpsTrackingServiceTest.location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            // The recorded intent is taken from the queue, so it is read only once, here.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(GpsTrackingService.class.getName(), started.getComponent().getClassName());
            assertEquals(GpsTrackingServiceTest.COOKIE, started.getStringExtra(GpsTrackingService.EXTRA_COOKIE));
            assertEquals(GpsTrackingServiceTest.CSRF, started.getStringExtra(GpsTrackingService.EXTRA_CSRF));

            // Android runs the service it was asked for; its cached fix reaches the server.
            Robolectric.buildService(GpsTrackingService.class, started).create().startCommand(0, 1);
            GpsTrackingServiceTest.awaitState(preferences, "sharing");
            assertEquals("-12.05 -77.04", server.fixes.get(0));

            // The first onResume ran at setup, before any state existed; resuming again rereads
            // preferences now that the service has written sharing.
            controller.pause().resume();
            // The activity's only view is the TextView passed to setContentView, the first child
            // of the content frame.
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            assertEquals("sharing", ((TextView) content.getChildAt(0)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void launchWithoutPermissionAsksForItAndStartsOnTheAnswer() {
        // No permission is granted in this test, so onCreate takes the request branch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        // Replies with the recorded request code; MainActivity ignores the grant results, so any
        // answer carrying that code starts the service.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
