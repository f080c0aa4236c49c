/*
 * Checks how recorded data reaches the server by calling NetworkService.SendTimerTask.run()
 * directly. The checks cover GpsService fixes, log files and a request that fails. Each upload
 * with a 500 answer leaves its XML batch in gpsXml or logXml, and the next run sends it again. A
 * 201 answer removes it. A failed httpRequest writes a log file only when TypeLog is above 0.
 */
package ru.a350_350.mtaxiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public class UploadTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * SendTimerTask is an inner class, so it needs a NetworkService instance. The service is only
     * built and never created, and serves just as that enclosing instance.
     */
    private final NetworkService.SendTimerTask upload =
            Robolectric.buildService(NetworkService.class).get().new SendTimerTask();

    private List<String> files(String dir) {
        return MyFileManager.getFiles(MyFileManager.filePath + "/" + dir + "/");
    }

    private Location fix(double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(37.6);
        // This time is what the batch carries in <time>, for example now - 1000 for the first fix.
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void gpsFixesAreRecordedAndUploadedAndAFailedBatchIsSentAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = new Date().getTime();
        shadowOf(manager).simulateLocation(fix(55.1, now - 1000));
        // Advances the main looper clock 1 s between the two fixes, matching their times 1000 ms
        // apart.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(manager).simulateLocation(fix(55.2, now));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55.2, GpsService.LastLocation.getLatitude(), 0);

        // A 500 makes the batch upload fail, so it has to survive for the retry below.
        answer("BK/saveGpsData.php", 500, "");
        upload.run();
        List<String> requests = requests();
        // The last-location request carries only the newest fix, 55.2, and comes before the batch.
        assertTrue(requests.get(0).startsWith("/BK/sendLastLocation.php") && requests.get(0).contains("lat=55.2"));
        // Keeps only the <root>...</root> part of the recorded path and body; (?s) lets the match
        // span the body's line breaks.
        String batch = requests.get(1).replaceAll("(?s).*(<root>.*</root>).*", "$1");
        assertTrue(requests.get(1).startsWith("/BK/saveGpsData.php?token=T"));
        // Points appear oldest first, 55.1 at now - 1000 then 55.2 at now, after the token
        // element.
        assertTrue(batch.matches("<root><token>T</token><point><time>" + (now - 1000)
                + "</time><lat>55.1</lat>.*</point><point><time>" + now + "</time><lat>55.2</lat>.*</point></root>"));
        // After the failed send, the raw point files are gone and the batch is kept as one file in
        // gpsXml.
        assertTrue(files("gpsData").isEmpty());
        assertEquals(1, files("gpsXml").size());

        answer("BK/saveGpsData.php", 201, "");
        upload.run();
        requests = requests();
        // Exactly one request means this run sends only the stored batch, with no last-location
        // request.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains(batch));
        assertTrue(files("gpsXml").isEmpty());

        // Two point files named by millisecond time. The empty one adds nothing, so the batch
        // holds only "<point>a</point>".
        MyFileManager.write(MyFileManager.filePath + "/gpsData/" + (now - 1), "<point>a</point>", false);
        MyFileManager.write(MyFileManager.filePath + "/gpsData/" + now, "", false);
        upload.run();
        assertTrue(requests().get(0).contains("<root><token>T</token><point>a</point></root>"));

        // After destroy, a new fix at 55.3 leaves LastLocation at 55.2, so the destroyed service
        // no longer records fixes.
        gps.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(manager).simulateLocation(fix(55.3, now + 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55.2, GpsService.LastLocation.getLatitude(), 0);
    }

    @Test
    public void logsOlderThan10sAreUploadedAndAFailedBatchIsSentAgain() throws Exception {
        // 20 s old, past the 10 s limit, so this file is uploaded. The file named by getFileNameMs
        // below is fresh and stays.
        long old = new Date().getTime() - 20000;
        MyFileManager.write(MyFileManager.filePath + "/logs/" + old, "old line\n", false);
        String recent = MyFileManager.getFileNameMs("logs");
        MyFileManager.write(recent, "new line", false);

        answer("BK/log.php", 500, "");
        upload.run();
        // <ms> comes from the old file's name and <log> from its exact contents, trailing newline
        // included.
        String batch = "<root><token>T</token><ms>" + old + "</ms><log>old line\n</log></root>";
        List<String> requests = requests();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/BK/log.php?token=T") && requests.get(0).contains(batch));
        // The recent log is untouched while the old one has become the single batch in logXml.
        assertEquals(Arrays.asList(recent), files("logs"));
        assertEquals(1, files("logXml").size());

        answer("BK/log.php", 201, "");
        upload.run();
        requests = requests();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains(batch));
        assertTrue(files("logXml").isEmpty());
        // Even after a successful send, the under-10 s file is still not uploaded.
        assertEquals(Arrays.asList(recent), files("logs"));
    }

    @Test
    public void aFailedRequestIsLoggedOnlyAboveLevel0() throws Exception {
        // With the server down, the connection fails and httpRequest returns null.
        server.shutdown();
        assertNull(NetworkQuery.httpRequest(MainActivity.Path + "flag/T", null));
        assertTrue(files("logs").isEmpty());

        // Level 1 turns on logging of the failed request; the one log file names the requested
        // path.
        MyFileManager.TypeLog = 1;
        assertNull(NetworkQuery.httpRequest(MainActivity.Path + "BK/delren.php", new HashMap<String, Object>()));
        List<String> logs = files("logs");
        assertEquals(1, logs.size());
        assertTrue(MyFileManager.readAll(logs.get(0)).contains("BK/delren.php"));
    }
}
