// Stand-in for the phone's location through Google Play services, which Robolectric lacks: a shadow of
// LocationServices (robolectric.properties shadows=) that hands GPS a settings client finding location on (or off,
// with a resolution: locationOn) and a fused location client that computes fixes from the position held here (a
// test may move it) and delivers them, on the main looper at the request's interval, through the app's own
// LocationCallback. Its shadow PlayServices reports Google Play services present.
package ru.synotor.mobile.standin.net;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class PhoneLocation {

    public static volatile double latitude = 55.7558, longitude = 37.6173, altitude;
    public static volatile float accuracy = 5, speed;
    /** GPS time minus the phone's clock */
    public static volatile long clockOffsetMs;
    public static volatile boolean locationOn = true;
    /** the callbacks the app has registered */
    public static final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implementation
    protected static SettingsClient getSettingsClient(final Activity activity) {
        return new SettingsClient(activity.getApplicationContext()) {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                if (locationOn) return Tasks.forResult(new LocationSettingsResponse());
                PendingIntent turnOn = PendingIntent.getActivity(activity, 0,
                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, turnOn)));
            }
        };
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity.getApplicationContext()) {
            @Override
            public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
                callbacks.add(callback);
                deliver(callback, request.getInterval(), 0);
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeLocationUpdates(LocationCallback callback) {
                callbacks.remove(callback);
                return Tasks.forResult(null);
            }
        };
    }

    static void deliver(final LocationCallback callback, final long interval, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!callbacks.contains(callback)) return;
            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix())));
            deliver(callback, interval, interval);
        }, delay);
    }

    /** a fix at the position held now */
    public static Location fix() {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + clockOffsetMs);
        return location;
    }
}
