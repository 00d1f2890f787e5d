/*
 * Drives GpsTrackingService under Robolectric against a local DeliveryServer and checks the state,
 * flags and errors it writes to the gps_tracking preferences. setUp grants fine location, enables
 * both providers and points server_url at a fresh server; tearDown stops it. Each test starts the
 * service with start(), feeds fixes with deliver() and, because sending runs on a separate sender
 * thread, polls with awaitState or awaitStopSelf instead of reading at once. Fixes come from
 * location(), which moves the shadow clock forward on every call.
 */
package com.quanoro.pidecerca360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import delivery.DeliveryServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingServiceTest {

    /**
     * The session pair follows an unrelated cookie; the server splits on ';' and trims, so the
     * pair is found in any position. "theme=dark" alone, used below, has no session pair.
     */
    static final String COOKIE = "theme=dark; c360_network_delivery=s1";
    static final String CSRF = "t1";

    private Application app;
    private LocationManager locations;
    private SharedPreferences preferences;
    private DeliveryServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        preferences = app.getSharedPreferences("gps_tracking", Context.MODE_PRIVATE);
        server = startServer(preferences, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Also used by MainActivityTest. Port 0 lets the system pick a free port, which then goes into
     * server_url so the service posts to this instance; with pending true, every post that passes
     * the session and token checks gets 403.
     */
    static DeliveryServer startServer(SharedPreferences preferences, boolean pending) throws Exception {
        DeliveryServer server = new DeliveryServer(0, "s1", CSRF, pending);
        preferences.edit().putString("server_url", "http://127.0.0.1:" + server.port()).apply();
        return server;
    }

    /** A fix taken 10 s (the update interval) after the previous one, by the device's elapsed-realtime clock. */
    static Location location(String provider, double lat, double lon, float accuracy) {
        // Advancing first makes each fix's elapsed time strictly later than the previous one,
        // since a fix no newer than the last accepted one is refused.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void awaitState(SharedPreferences preferences, String state) throws InterruptedException {
        // Polls up to 500 × 10 ms, about 5 s; on timeout the assert below reports the last state
        // seen.
        for (int i = 0; i < 500 && !state.equals(preferences.getString("state", null)); i++) Thread.sleep(10);
        assertEquals(state, preferences.getString("state", null));
    }

    /** The sender thread calls stopSelf just after it writes the state. */
    private static void awaitStopSelf(GpsTrackingService service) throws InterruptedException {
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private ServiceController<GpsTrackingService> start(String cookie, String csrf) {
        Intent intent = new Intent(app, GpsTrackingService.class)
            .putExtra(GpsTrackingService.EXTRA_COOKIE, cookie).putExtra(GpsTrackingService.EXTRA_CSRF, csrf);
        // Runs onCreate, then onStartCommand with startId 1; later calls on the same controller
        // pass 2 to act as a repeat start.
        return Robolectric.buildService(GpsTrackingService.class, intent).create().startCommand(0, 1);
    }

    private void deliver(Location location) {
        shadowOf(locations).simulateLocation(location);
        // Running the main looper's pending tasks hands the fix to the registered listeners before
        // deliver returns; the send itself may still be in progress.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startGoesToTheForegroundAndWaitsForAFix() {
        GpsTrackingService service = start(COOKIE, CSRF).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("p360_delivery_location", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("waiting_location", preferences.getString("state", null));
        assertTrue(preferences.getBoolean("active", false));
        assertTrue(preferences.getBoolean("enabled", false));
        assertEquals(COOKIE, preferences.getString("cookie", null));
        assertEquals(CSRF, preferences.getString("csrf", null));
        // The service registers itself as the listener on both providers.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service));
    }

    @Test
    public void startRefusesWithoutSessionPermissionOrLocation() {
        // Three refusals in turn: a cookie with no session pair, a missing permission, then both
        // providers off. Each stops the service, and the first never enters the foreground.
        GpsTrackingService service = start("theme=dark", CSRF).get();
        assertEquals("no_session", preferences.getString("state", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = start(COOKIE, CSRF).get();
        assertEquals("permission", preferences.getString("state", null));
        assertTrue(shadowOf(service).isStoppedBySelf());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        service = start(COOKIE, CSRF).get();
        assertEquals("location_off", preferences.getString("state", null));
        assertFalse(preferences.getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartWithoutExtrasKeepsTheSessionAndRepeatStartOnlyRefreshesFlags() throws Exception {
        // Destroying first leaves cookie and csrf in preferences; the null intent, which Android
        // passes when it restarts a service, must recover the session from them.
        start(COOKIE, CSRF).destroy();
        ServiceController<GpsTrackingService> restarted =
            Robolectric.buildService(GpsTrackingService.class, null).create().startCommand(0, 1);
        assertEquals(COOKIE, preferences.getString("cookie", null));
        assertEquals(CSRF, preferences.getString("csrf", null));
        assertEquals("waiting_location", preferences.getString("state", null));

        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));
        awaitState(preferences, "sharing");
        // A repeat start while sharing must not reset the state to waiting_location; only active
        // is refreshed.
        restarted.startCommand(0, 2);
        assertEquals("sharing", preferences.getString("state", null));
        assertTrue(preferences.getBoolean("active", false));
    }

    @Test
    public void sendsAnAcceptedFixToTheServer() throws Exception {
        start(COOKIE, CSRF);
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));

        awaitState(preferences, "sharing");
        // The server joins lat and lon, parsed as doubles, with a space.
        assertEquals("-12.05 -77.04", server.fixes.get(0));
        assertTrue(preferences.getLong("last_fix_at", 0L) > 0L);
        assertTrue(preferences.getLong("last_ack_at", 0L) > 0L);
        assertFalse(preferences.contains("last_error"));
    }

    @Test
    public void dropsStaleAndInaccurateFixes() {
        start(COOKIE, CSRF);
        Location stale = location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f);
        // The fix is stamped before the clock moves 31 s, so it is past the 30 s age limit when
        // delivered; the next fix is fresh, but 300 m is over the 250 m cap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        deliver(stale);
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 300f));

        assertEquals("waiting_location", preferences.getString("state", null));
        // Neither fix produced a request.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void reportsSendFailuresAndKeepsRunning() throws Exception {
        // An empty CSRF token is caught before sending: csrf_missing, with no request made.
        GpsTrackingService service = start(COOKIE, "").get();
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));
        awaitState(preferences, "csrf_missing");
        assertEquals(0, server.requests.get());

        // The new token is written only to preferences, and the next request gets 400 rather than
        // 403, so the service reads the token from there when it sends.
        preferences.edit().putString("csrf", CSRF).apply();
        // Latitude 95 is outside -90..90; the server's 400 body ends up in the service's message.
        deliver(location(LocationManager.GPS_PROVIDER, 95.0, -77.04, 10f));
        awaitState(preferences, "server_error");
        assertEquals("El servidor respondió HTTP 400: lat o lon no válidos.", preferences.getString("last_error", null));

        // A refused connection gives network_error, yet the service keeps running, unlike the
        // session and authorization failures below.
        server.stop();
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));
        awaitState(preferences, "network_error");
        assertTrue(preferences.getString("last_error", "").startsWith("No se pudo enviar la ubicación: "));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownSessionEndsTheSessionAndNothingMoreIsSent() throws Exception {
        // The server does not know this session value and answers 401; the service then clears
        // enabled and stops itself.
        ServiceController<GpsTrackingService> controller = start("c360_network_delivery=other", CSRF);
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));
        awaitState(preferences, "no_session");
        awaitStopSelf(controller.get());
        assertFalse(preferences.getBoolean("enabled", true));

        // A fix delivered after stopSelf but before destroy is not sent (the count stays 1), and
        // destroy keeps no_session because enabled is already false.
        deliver(location(LocationManager.GPS_PROVIDER, -12.06, -77.05, 10f));
        controller.destroy();
        assertEquals(1, server.requests.get());
        assertEquals("no_session", preferences.getString("state", null));
    }

    @Test
    public void forbiddenStopsWithTheMessageThatMatchesTheBody() throws Exception {
        // A stale token gets 403 with the expired-request body, which the service turns into its
        // expired-session message.
        ServiceController<GpsTrackingService> controller = start(COOKIE, "old-token");
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));
        awaitState(preferences, "not_authorized");
        assertTrue(preferences.getString("last_error", "").startsWith("La sesión de seguridad caducó."));
        awaitStopSelf(controller.get());
        controller.destroy();
        assertEquals("not_authorized", preferences.getString("state", null));

        server.stop();
        // In pending mode the status is still 403 but the body differs, and it must map to the
        // not-approved message.
        server = startServer(preferences, true);
        start(COOKIE, CSRF);
        deliver(location(LocationManager.GPS_PROVIDER, -12.05, -77.04, 10f));
        awaitState(preferences, "not_authorized");
        assertEquals("La cuenta delivery aún no está aprobada para compartir ubicación.",
            preferences.getString("last_error", null));
    }

    @Test
    public void locationOffIsReportedOnlyWhenBothProvidersAreOff() {
        GpsTrackingService service = start(COOKIE, CSRF).get();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("waiting_location", preferences.getString("state", null));

        // Only with both providers off is location_off written; the service keeps running and
        // stays registered on the network provider.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("location_off", preferences.getString("state", null));
        assertEquals("Activa la ubicación del teléfono para compartir el GPS.", preferences.getString("last_error", null));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service));
    }

    @Test
    public void stopRecordsStoppedOnlyWhileEnabled() {
        ServiceController<GpsTrackingService> controller = start(COOKIE, CSRF);
        // Destroying while enabled writes stopped, clears active and removes every location
        // listener.
        controller.destroy();
        assertEquals("stopped", preferences.getString("state", null));
        assertFalse(preferences.getBoolean("active", true));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A start refused as location_off has already cleared enabled, so its destroy keeps
        // location_off instead of writing stopped.
        start(COOKIE, CSRF).destroy();
        assertEquals("location_off", preferences.getString("state", null));
    }
}
