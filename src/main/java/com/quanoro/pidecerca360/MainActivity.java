/*
 * Shows the service's last recorded state and starts location sharing once location permission is
 * settled. onCreate either starts the service right away or asks for permission first, and
 * onRequestPermissionsResult starts it after the answer. The service and this screen share only
 * the gps_tracking preferences, which onResume reads.
 */
package com.quanoro.pidecerca360;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Launcher screen, also opened from the service's notification. Starts GpsTrackingService with the
 * session_cookie and csrf_token extras it was launched with and shows the "gps_tracking" state and
 * last_error.
 */
public class MainActivity extends Activity {

    private static final int LOCATION_REQUEST = 1;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        // Asks only when neither fine nor coarse location is granted, so either one is enough to
        // start at once; notification permission is requested alongside but never checked.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, LOCATION_REQUEST);
        } else {
            startSharing();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts on any answer to this request, even a denial, because grantResults is never read.
        if (requestCode == LOCATION_REQUEST) startSharing();
    }

    private void startSharing() {
        Intent start = new Intent(this, GpsTrackingService.class)
            .putExtra(GpsTrackingService.EXTRA_COOKIE, getIntent().getStringExtra(GpsTrackingService.EXTRA_COOKIE))
            .putExtra(GpsTrackingService.EXTRA_CSRF, getIntent().getStringExtra(GpsTrackingService.EXTRA_CSRF));
        startService(start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("gps_tracking", MODE_PRIVATE);
        String lastError = preferences.getString("last_error", null);
        // Reread on every resume, so a state the service wrote meanwhile shows on return; with no
        // last_error only the state appears.
        status.setText(preferences.getString("state", "") + (lastError == null ? "" : "\n" + lastError));
    }
}
