/*
 * Runs one loop until the number of seconds in the seconds system property has passed, 60 by
 * default. Each pass feeds a fix on every 30th tick, creates each service and activity the app
 * asked to start, lets the main looper catch up, and prints each dialog, notification and page
 * load once. Robolectric only records startService and startActivity calls, so the loop builds
 * those components itself; intents without a component are only printed.
 */
package ru.a350_350.mtaxiya;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app on its host, not a test: Robolectric stands for Android and runs the app against the
 * dispatch server at server_path (stubs/DispatchServer.java) for a person to watch. It does the
 * host's part: starts what the app starts, gives a GPS fix every 3 s and prints what the app shows.
 * Run: mvn -q test -Dtest=AppOnHost -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class AppOnHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Identity-based, so each dialog or notification object is printed once, on the first pass
     * that sees it, even if another equals it.
     */
    private final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        // The shadow player needs media info for a source before it can play it; this gives an
        // empty one for any source, so notification sounds can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Granted before setup, so MainActivity starts GpsService at once instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String url = null;
        // For example, -Dseconds=120 puts the end 120 000 ms after now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);

        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            // Each pass sleeps 100 ms, so every 30th pass is about 3 s apart; the latitude grows
            // by 1e-5 a tick, 3e-4 a fix, so consecutive points differ.
            if (tick % 30 == 0) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(55.75 + tick * 1e-5);
                fix.setLongitude(37.62);
                fix.setSpeed(10);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                // A Location counts as complete only with both a wall-clock time and an
                // elapsed-realtime stamp, so both are set.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(fix);
            }
            Intent intent;
            // Drains the queue of started services and creates each by its class name; only
            // onCreate runs, which is where GpsService asks for updates.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("service " + intent.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("activity " + intent + " " + intent.getExtras());
                // Intents for other apps or the store carry no component of this app and are only
                // printed.
                if (intent.getComponent() != null) {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                }
            }
            Thread.sleep(100);
            // Runs main-looper tasks due within the next 100 ms, such as posted handler work and
            // dialog countdowns, after the real time that passed in the sleep.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // add returns false for a dialog printed on an earlier pass, so it is not printed
                // again.
                if (dialog instanceof AlertDialog && printed.add(dialog)) {
                    AlertDialog alert = (AlertDialog) dialog;
                    System.out.println("dialog «" + shadowOf(alert).getTitle() + "» «" + shadowOf(alert).getMessage()
                            + "» [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                            + "] [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
                }
            }
            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                if (printed.add(notification)) {
                    System.out.println("notification on " + notification.getChannelId() + " «"
                            + notification.extras.get(Notification.EXTRA_TITLE) + "» «" + notification.extras.get(Notification.EXTRA_TEXT) + "»");
                }
            }
            // url starts as null, so the first load is always printed; after that only changes
            // are, such as a javascript: call from a dialog.
            String loaded = shadowOf(MainActivity.mWebView).getLastLoadedUrl();
            if (!loaded.equals(url)) {
                System.out.println("page loads " + loaded);
                url = loaded;
            }
        }
    }
}
