/*
 * Handles a periodic broadcast by writing the last known position, as latitude and longitude, from
 * the first enabled location provider that has one to the web log.
 */
package aldaza.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import aldaza.com.GNApplication;

/**
 * 定时广播：把最后已知的位置写入web日志
 */
public class GNRequestLocationReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are tried, and the loop stops at the first with a fix; with
            // none, nothing is logged. Missing location permission raises SecurityException, which
            // is printed instead.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    GNApplication app = (GNApplication) context.getApplicationContext();
                    app.getWebLog().Log("Location:" + location.getLatitude() + "," + location.getLongitude());
                    return;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
