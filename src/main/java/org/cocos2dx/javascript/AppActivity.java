/*
 * The game's main activity: after the base setup it hands itself to Native, then follows GPS fixes
 * once fine location is granted, asking for that permission if needed. Every fix goes into the
 * static curlocation, which Native.getLocation reads in the tests.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.melmera.game.Native;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity implements LocationListener {
    private static final int REQUEST_CODE_LOCATION = 102;
    /**
     * null until a last known fix or the first update arrives, so readers must handle null.
     */
    public static Location curlocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Native.getInstance().init(this);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was cancelled; a denial leaves curlocation
        // unset.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Seeds curlocation so that a value exists before the first update; a null result keeps
        // the old value.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            curlocation = last;
        }
        // Asks for at most one update per 1000 ms with no minimum distance, delivered to
        // onLocationChanged on the calling thread's looper, here the main one.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        curlocation = location;
    }
}
