/*
 * On creation, sets the shared statics that other classes read: the files directory, the server
 * path, the phone's token and the WebView. It then loads the server page with the token as its
 * query, and starts NetworkService and, when fine location is granted, GpsService. If the
 * permission is not yet held it is requested here, and onRequestPermissionsResult starts GPS on a
 * yes. onResume and onPause keep isShow in step with whether the activity is in front.
 */
package ru.a350_350.mtaxiya;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.util.Date;
import java.util.UUID;

/**
 * Shows the dispatch server's page and starts the services that poll it and record the GPS.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that other components can load URLs into the page, such as the javascript: calls
     * seen in the notification dialog tests.
     */
    public static WebView mWebView;

    /**
     * True while this activity is in front. NetworkService opens its dialogs directly only then.
     */
    public static boolean isShow = false;

    public static String Token;
    public static String Path;
    public static Date LastTimeInternet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before any service starts, because MyFileManager builds every path from it,
        // including the GPS points GpsService writes.
        MyFileManager.filePath = getFilesDir().getPath();
        Path = getString(R.string.server_path);

        // The phone's id for the server, made on the first start.
        SharedPreferences settings = getSharedPreferences("m_settings", MODE_PRIVATE);
        Token = settings.getString("token", "");
        // An empty string is the default for a missing key, so it marks the first start; the UUID
        // string saved in its place has 36 characters.
        if (Token.length() == 0) {
            Token = UUID.randomUUID().toString();
            settings.edit().putString("token", Token).apply();
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        setContentView(mWebView);
        // The token is the only query parameter, so the server can tell phones apart by it, for
        // example a token abc gives the server path followed by ?token=abc.
        mWebView.loadUrl(Path + "?token=" + Token);

        startService(new Intent(this, NetworkService.class));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, GpsService.class));
        }
        else {
            // Request code 1; the answer arrives in onRequestPermissionsResult, which looks only
            // at the first result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so GPS does not start then.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, GpsService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }
}
