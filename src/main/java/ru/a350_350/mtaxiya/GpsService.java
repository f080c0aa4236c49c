package ru.a350_350.mtaxiya;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Takes the GPS fixes while it runs. Each fix becomes LastLocation and a point in gpsData/, which
 * NetworkService uploads.
 */
public class GpsService extends Service implements LocationListener {

    public static Location LastLocation;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {

        LastLocation = location;

        // One line a point, so that the upload can merge the files into one <root>.
        String sXml = "<point><time>" + location.getTime() + "</time>"
                + "<lat>" + location.getLatitude() + "</lat>"
                + "<lon>" + location.getLongitude() + "</lon>"
                + "<speed>" + location.getSpeed() + "</speed>"
                + "<height>" + location.getAltitude() + "</height>"
                + "<azimuth>" + location.getBearing() + "</azimuth>"
                + "<hdop>" + location.getAccuracy() + "</hdop></point>";
        // Two fixes within one millisecond share the file and its line.
        MyFileManager.write(MyFileManager.getFileNameMs("gpsData"), sXml, true);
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

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
