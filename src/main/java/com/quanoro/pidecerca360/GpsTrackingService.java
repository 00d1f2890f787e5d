/*
 * Runs a foreground service that listens to both GPS and network location providers, filters each
 * fix through GpsFixPolicy, and posts the accepted coordinates to the server as a form POST. The
 * session cookie and CSRF token arrive in the start intent and are kept in the "gps_tracking"
 * preferences, which also hold the active and enabled flags, state, last error and timestamps.
 * Location callbacks run on the main looper. Sending runs on one background thread that drains a
 * single pending slot, so fixes arriving during a slow request replace each other instead of
 * queueing. A 401, 302, 303 or 403 reply sets stoppedByServer, which blocks further fixes and
 * stops the service.
 */
package com.quanoro.pidecerca360;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GpsTrackingService extends Service implements LocationListener {

    /**
     * Intent extra keys read by onStartCommand; their values are persisted to preferences rather
     * than held in fields.
     */
    public static final String EXTRA_COOKIE = "session_cookie";
    public static final String EXTRA_CSRF = "csrf_token";

    private static final int NOTIFICATION_ID = 36021;
    private static final String CHANNEL_ID = "p360_delivery_location";
    private LocationManager locations;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Written on the sender thread when the server rejects the session; volatile so the
     * main-thread callbacks and the drain loop both see it.
     */
    private volatile boolean stoppedByServer = false;
    /**
     * Touched only on the main thread; it keeps a repeated start from registering the listeners a
     * second time.
     */
    private boolean locationRequested = false;
    /**
     * Single slot for the newest fix not yet sent; a newer fix overwrites an unsent one, so at
     * most one fix waits.
     */
    private final AtomicReference<Location> pendingFix = new AtomicReference<>();
    /**
     * True while a drain task is queued or running, so only one drain loop exists at a time.
     */
    private final AtomicBoolean sendingFix = new AtomicBoolean(false);
    private volatile boolean destroyed = false;

    /**
     * Copy of the last fix that passed GpsFixPolicy, used as the baseline for the next fix; main
     * thread only.
     */
    private Location lastAcceptedFix;

    @Override
    public void onCreate() {
        super.onCreate();
        locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, and the stored cookie
        // is then reused.
        final String incomingCookie = intent == null ? null : intent.getStringExtra(EXTRA_COOKIE);
        final String incomingCsrf = intent == null ? null : intent.getStringExtra(EXTRA_CSRF);
        // Only a cookie carrying the delivery session name replaces the stored one, and a CSRF
        // token is saved only with such a cookie, so an older token survives when none is sent.
        if (incomingCookie != null && incomingCookie.contains("c360_network_delivery=")) {
            SharedPreferences.Editor sessionEditor = getSharedPreferences("gps_tracking", MODE_PRIVATE)
                .edit()
                .putString("cookie", incomingCookie)
                .putBoolean("enabled", true);
            if (incomingCsrf != null && !incomingCsrf.isEmpty()) sessionEditor.putString("csrf", incomingCsrf);
            sessionEditor.apply();
        }

        final String cookie = getSharedPreferences("gps_tracking", MODE_PRIVATE).getString("cookie", "");
        if (cookie.isEmpty() || !cookie.contains("c360_network_delivery=")) {
            setState(false, false, "no_session", "No se encontró la sesión delivery. Cierra sesión e inicia de nuevo.");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!hasPermission()) {
            setState(false, false, "permission", "Falta permiso de ubicación del teléfono.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Already listening, so a repeated start only refreshes the flags.
        if (locationRequested) {
            getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                .putBoolean("active", true).putBoolean("enabled", true).apply();
            return START_STICKY;
        }

        getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
            .putBoolean("active", false).putBoolean("enabled", true)
            .putString("state", "starting").remove("last_error").apply();
        // The service must enter the foreground before listeners are registered; from Android Q
        // the location service type is declared.
        final Notification notification = notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        try {
            boolean hasUpdates = false;
            if (locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location lastGps = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A cached fix up to two minutes old by wall clock is fed through the same path;
                // GpsFixPolicy still drops it if its elapsed-time age exceeds 30 s.
                if (lastGps != null && System.currentTimeMillis() - lastGps.getTime() <= 120000L) onLocationChanged(lastGps);
                // Updates arrive at least 10 s apart with no minimum distance, on the main looper,
                // so lastAcceptedFix is only touched by one thread.
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this, Looper.getMainLooper());
                hasUpdates = true;
            }
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location lastNetwork = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastNetwork != null && System.currentTimeMillis() - lastNetwork.getTime() <= 120000L) onLocationChanged(lastNetwork);
                locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this, Looper.getMainLooper());
                hasUpdates = true;
            }
            // Neither provider is enabled, so no fix can ever arrive.
            if (!hasUpdates) {
                setState(false, false, "location_off", "Activa la ubicación del teléfono para compartir el GPS.");
                stopSelf();
                return START_NOT_STICKY;
            }
            locationRequested = true;
            getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                .putBoolean("active", true)
                .putString("state", "waiting_location")
                .apply();
            return START_STICKY;
        } catch (SecurityException error) {
            setState(false, false, "permission", "Android no concedió el permiso de ubicación.");
            stopSelf();
            return START_NOT_STICKY;
        } catch (Exception error) {
            setState(false, false, "startup_error", "No se pudo iniciar el GPS: " + safeMessage(error));
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Writes all four status keys in one edit; a null lastError clears any earlier error.
     */
    private void setState(boolean active, boolean enabled, String state, String lastError) {
        SharedPreferences.Editor editor = getSharedPreferences("gps_tracking", MODE_PRIVATE)
            .edit().putBoolean("active", active).putBoolean("enabled", enabled).putString("state", state);
        if (lastError != null) editor.putString("last_error", lastError); else editor.remove("last_error");
        editor.apply();
    }

    private String safeMessage(Exception error) {
        String message = error.getMessage();
        // Falls back to the exception class name so the stored error is never blank.
        return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough to start.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void createChannel() {
        // Notification channels exist only from Android O; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "GPS del delivery", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Indica cuándo PideCerca360 está compartiendo la ubicación del delivery.");
        manager.createNotificationChannel(channel);
    }

    private Notification notification() {
        // Tapping the notification reopens MainActivity, reusing an existing instance instead of
        // stacking a new one.
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("GPS del delivery")
            .setContentText("La app está intentando enviar tu ubicación.")
            .setContentIntent(pending)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops callbacks after a server stop or destroy, including any delivered while the
        // listeners are being removed.
        if (location == null || stoppedByServer || destroyed) return;
        long nowElapsed = SystemClock.elapsedRealtimeNanos();
        long fixElapsed = location.getElapsedRealtimeNanos();
        // A fix without accuracy gets infinity, which GpsFixPolicy rejects as non-finite.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.POSITIVE_INFINITY;
        // Ages come from elapsed realtime, so wall-clock changes do not affect them. With no
        // previous fix, 0 and Long.MAX_VALUE select the first-fix branch: a fix taken 3 s ago at
        // 20 m accuracy passes.
        if (!GpsFixPolicy.accept(
            (nowElapsed - fixElapsed) / 1_000_000L,
            fixElapsed,
            accuracy,
            lastAcceptedFix == null ? 0L : lastAcceptedFix.getElapsedRealtimeNanos(),
            lastAcceptedFix == null ? 0f : lastAcceptedFix.getAccuracy(),
            lastAcceptedFix == null ? Long.MAX_VALUE : (nowElapsed - lastAcceptedFix.getElapsedRealtimeNanos()) / 1_000_000L)) {
            return;
        }
        // The fix becomes the baseline on acceptance, even if its send is later skipped or fails.
        lastAcceptedFix = new Location(location);
        getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
            .putString("state", "sending")
            .putLong("last_fix_at", location.getTime())
            .remove("last_error")
            .apply();
        // Overwrites any unsent fix so only the newest position is posted.
        pendingFix.set(new Location(location));
        drainFixes();
    }

    private void drainFixes() {
        // compareAndSet lets only one caller schedule a drain task; other callers leave their fix
        // in pendingFix for the running loop to pick up.
        if (destroyed || stoppedByServer || !sendingFix.compareAndSet(false, true)) return;
        sender.execute(() -> {
            try {
                // Keeps sending until the slot is empty, so fixes set during a request are sent by
                // the same task.
                while (!destroyed && !stoppedByServer) {
                    Location fix = pendingFix.getAndSet(null);
                    if (fix == null) break;
                    send(fix);
                }
            } finally {
                sendingFix.set(false);
                // Re-checks after the flag is cleared, because a fix set between the last empty
                // read and the reset would otherwise wait for the next location callback.
                if (!destroyed && !stoppedByServer && pendingFix.get() != null) drainFixes();
            }
        });
    }

    private void send(Location location) {
        if (destroyed || stoppedByServer) return;
        // Freshness is checked again because a slow earlier request can delay this fix; connect
        // and read timeouts alone add up to 27 s.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        if (ageMs > 30_000L) return;

        final double lat = location.getLatitude();
        final double lon = location.getLongitude();
        final String cookie = getSharedPreferences("gps_tracking", MODE_PRIVATE).getString("cookie", "");
        // Without a cookie nothing can be sent, so the service stops; onDestroy then sets
        // destroyed and the drain loop ends.
        if (cookie.isEmpty()) {
            setState(false, false, "no_session", "Se perdió la sesión delivery.");
            stopSelf();
            return;
        }

        HttpURLConnection connection = null;
        try {
            // Coordinates go as form fields, e.g. lat=-12.05&lon=-77.04.
            String encoded = "lat=" + URLEncoder.encode(Double.toString(lat), StandardCharsets.UTF_8.name())
                + "&lon=" + URLEncoder.encode(Double.toString(lon), StandardCharsets.UTF_8.name());
            // The base URL comes from preferences with a fallback, and the endpoint path is
            // appended directly.
            URL url = new URL(getSharedPreferences("gps_tracking", MODE_PRIVATE).getString("server_url", "https://delivery.example") + "/delivery-network/location");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            // Redirects are not followed, so a redirect surfaces as 302 or 303 and is treated
            // below as an expired session.
            connection.setInstanceFollowRedirects(false);
            String csrf = getSharedPreferences("gps_tracking", MODE_PRIVATE).getString("csrf", "");
            // With no CSRF token, nothing is written to the connection; the service keeps running
            // and later fixes try again.
            if (csrf.isEmpty()) {
                getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                    .putString("state", "csrf_missing")
                    .putString("last_error", "Falta el token de seguridad para enviar la ubicación.")
                    .apply();
                return;
            }
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("X-CSRF-Token", csrf);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "PideCerca360-Android-GPS/0.2.27");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request and blocks up to the timeouts.
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                    .putString("state", "sharing")
                    .putLong("last_ack_at", System.currentTimeMillis())
                    .remove("last_error")
                    .apply();
            } else {
                // 3xx and higher codes read the error stream; other non-2xx codes read the normal
                // input stream.
                String body = readBody(code >= 300 ? connection.getErrorStream() : connection.getInputStream());
                String message = "El servidor respondió HTTP " + code + (body.isEmpty() ? "" : ": " + body);
                getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                    .putString("state", "server_error")
                    .putString("last_error", message)
                    .apply();
                // These codes mean the session is gone: stoppedByServer ends the drain loop and
                // blocks new fixes, and setState overwrites the server_error state just written.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER) {
                    stoppedByServer = true;
                    setState(false, false, "no_session", "La sesión delivery venció. Inicia sesión otra vez.");
                    stopSelf();
                } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    String lower = body.toLowerCase();
                    // The 403 reason is chosen by matching phrases in the server body. Statuses
                    // not handled here, such as 500, leave the service running, and the next fix
                    // retries.
                    String reason = lower.contains("solicitud vencida")
                        ? "La sesión de seguridad caducó. Recarga la pantalla delivery e intenta activar el GPS otra vez."
                        : lower.contains("no está aprobada")
                            ? "La cuenta delivery aún no está aprobada para compartir ubicación."
                            : "El servidor rechazó el GPS (HTTP 403). Recarga la pantalla delivery e inténtalo otra vez.";
                    stoppedByServer = true;
                    setState(false, false, "not_authorized", reason);
                    stopSelf();
                }
            }
        } catch (Exception error) {
            // Network failures are recorded but do not stop the service; the next accepted fix
            // tries again.
            getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                .putString("state", "network_error")
                .putString("last_error", "No se pudo enviar la ubicación: " + safeMessage(error))
                .apply();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String readBody(InputStream stream) {
        if (stream == null) return "";
        // Closing the source stream here happens through try-with-resources, whether the read
        // succeeds or fails.
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer)) > 0 && output.size() < 2048) output.write(buffer, 0, read);
            // Runs of whitespace collapse to single spaces so the body fits a one-line error
            // message.
            return new String(output.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {
        // The location_off state is reported only when both providers are off; the service keeps
        // running with its listeners registered.
        if (locations != null && !locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
            && !locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            getSharedPreferences("gps_tracking", MODE_PRIVATE).edit()
                .putString("state", "location_off")
                .putString("last_error", "Activa la ubicación del teléfono para compartir el GPS.")
                .apply();
        }
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // destroyed is set first so the drain loop and any late callback stop before the listeners
        // are removed.
        destroyed = true;
        pendingFix.set(null);
        try { if (locations != null) locations.removeUpdates(this); } catch (Exception ignored) {}
        locationRequested = false;
        // After a server stop, the no_session or not_authorized state written by send is kept
        // instead of becoming stopped.
        if (!stoppedByServer) {
            SharedPreferences preferences = getSharedPreferences("gps_tracking", MODE_PRIVATE);
            // Failure paths set enabled to false through setState, so their state and error are
            // left untouched here.
            if (preferences.getBoolean("enabled", false)) {
                preferences.edit().putBoolean("active", false).putString("state", "stopped").apply();
            }
        }
        stopForeground(true);
        // shutdown does not interrupt a request already in progress; the drain loop ends on the
        // destroyed flag.
        sender.shutdown();
        super.onDestroy();
    }
}
