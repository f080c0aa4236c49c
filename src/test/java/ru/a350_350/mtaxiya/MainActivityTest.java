/*
 * Robolectric tests of MainActivity, the link handling in MyWebViewClient, and the photo upload
 * that a link leads to; startApp and server come from ServerTest. Each test drives the activity or
 * the client directly and checks the effects through the shadows: the URL last loaded into the
 * WebView, the next started service or activity, and the latest dialog. The photo test follows the
 * whole path from a cam: link to the HTTP request that the server records.
 */
package ru.a350_350.mtaxiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsThePageAndStartsTheServices() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // The page URL is the server path with the token appended as the only query parameter.
        assertEquals("http://localhost:8080/?token=" + MainActivity.Token,
                shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        assertTrue(MainActivity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.mWebView.getWebViewClient() instanceof MyWebViewClient);
        // 36 characters is the form UUID.randomUUID().toString() gives: 32 hex digits and 4
        // hyphens.
        assertEquals(36, MainActivity.Token.length());
        // setup runs through onResume, so isShow is already true; pause turns it back to false.
        assertTrue(MainActivity.isShow);
        // Services come off the queue in start order: NetworkService first, then GpsService,
        // because the permission was granted before setup.
        assertEquals(NetworkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.pause();
        assertFalse(MainActivity.isShow);
    }

    @Test
    public void gpsStartsOnlyOnceLocationIsGranted() {
        // The test expects startApp to queue only NetworkService: the first call takes it, and the
        // second finds no GpsService.
        MainActivity activity = startApp();
        shadowOf(app).getNextStartedService();
        assertEquals(null, shadowOf(app).getNextStartedService());

        // 0 is PackageManager.PERMISSION_GRANTED; the grant alone starts GpsService, since the
        // request code is not checked.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A click on the page's link, as Android 5.0 to 6.0 give it to MyWebViewClient. The string form
     * hands it on to the request form that later versions call.
     */
    private boolean click(String url) {
        return MainActivity.mWebView.getWebViewClient().shouldOverrideUrlLoading(MainActivity.mWebView, url);
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linksStayOpenTheirAppOrTheStoreOrAnAlert() {
        startApp();

        // An ordinary web link is loaded into the same WebView, and true keeps the WebView from
        // handling it again.
        assertTrue(click("https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(MainActivity.mWebView).getLastLoadedUrl());

        // With no app installed for the scheme, the click opens the store page of that scheme's
        // app instead.
        assertTrue(click("yandexnavi://build_route_on_map?lat_to=55.7"));
        assertEquals("market://details?id=ru.yandex.yandexnavi", nextActivity().getDataString());

        // Registers an activity that handles the scheme, so the same link now resolves and is
        // handed to that app unchanged.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("yandexnavi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("ru.yandex.yandexnavi", "Navi"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("ru.yandex.yandexnavi", "Navi"), filter);
        assertTrue(click("yandexnavi://build_route_on_map?lat_to=55.7"));
        assertEquals("yandexnavi://build_route_on_map?lat_to=55.7", nextActivity().getDataString());

        // This scheme gets neither a handler nor a store intent, only an alert that names it.
        assertTrue(click("whatsapp://send?phone=1"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Приложение whatsapp не найдено. Установите его и попробуйте ещё раз.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // A string with no colon is not taken over; false lets the WebView load it itself.
        assertFalse(click("nocolon"));
    }

    @Test
    public void camLinkPostsThePhotoToItsUrl() throws Exception {
        startApp();
        // Points the upload at the recording server, so the request can be read back below.
        String url = server.url("/photo.php").toString();
        // The part after cam: becomes the Url extra of the CameraManager intent.
        assertTrue(click("cam:" + url));
        Intent intent = nextActivity();
        assertEquals(CameraManager.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("Url"));

        CameraManager camera = Robolectric.buildActivity(CameraManager.class, intent).setup().get();
        // setup ran onCreate, which asked for the capture; the shadow keeps that request so a
        // result can be fed back to it.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 4 by 4 bitmap under data is what onActivityResult reads as the photo.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, photo);

        // Waits up to 5 s, because the upload runs on OkHttp's own thread and may arrive after
        // receiveResult returns.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        String body = request.getBody().readUtf8();
        assertEquals("/photo.php", request.getPath());
        // The multipart body names the form field photo and carries the JPEG content type.
        assertTrue(body.contains("name=\"photo\"") && body.contains("image/jpeg"));
        assertTrue(camera.isFinishing());
    }
}
