/*
 * Process-wide location tracking on the fused location provider, kept entirely in static fields.
 * startTracking stores the caller's accuracy and result listener, builds the request and a
 * filtering callback, then either asks for fine-location permission or goes straight to
 * requestLocationSettings, which checks device settings before requesting updates. The host
 * activity must pass its results to onActivityResult for codes 31415 and 31416 so the flow can
 * resume after a dialog. Accepted fixes update currentLocation and timeOffset and are pushed to
 * each registered GPSListener. stopTracking removes the updates and clears trackingStarted,
 * leaving the last fix and the listeners in place.
 */
package ru.synotor.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Класс работы с местоположением
 */

public class GPS {

    /**
     * Receives the outcome of a start: result is true once updates were requested; alreadyTracked
     * is true only when tracking was already running, and then result is false.
     */
    static public interface StartTrackingResultListener {
        public void onStartTrackingResult(boolean result, boolean alreadyTracked);
    }

    static public interface GPSListener {
        public void onNewLocation(Location location);
    }

    static public FusedLocationProviderClient fusedLocationClient;
    static public LocationCallback locationCallback;
    static public StartTrackingResultListener trackingResultListener;
    static public boolean trackingStarted = false;
    /**
     * Maximum accepted accuracy radius in metres; startTracking overwrites it, and the callback
     * also uses it as the distance below which a new fix must be at least as accurate as the
     * stored one.
     */
    static public float accuracyThreshold = 10;
    static public float getAccuracyThreshold(){
        return accuracyThreshold;
    }

    static public ArrayList<GPSListener> listeners = new ArrayList<GPSListener>();

    /**
     * A listener already present, as judged by equals, is not added again, so each one is notified
     * once per fix.
     */
    static public void addListener(GPSListener listener){
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    static public void removeListener(GPSListener listener){
        if (listeners.contains(listener)) listeners.remove(listener);
    }


    static public Location currentLocation = null;

    static public Location getCurrentLocation(){
        return currentLocation;
    }
    static public Location setCurrentLocation(Location location){
        currentLocation = location;
        return location;
    }



    /**
     * Milliseconds between the time of the last accepted fix and the device clock when that fix
     * arrived; getFineTime adds it to the device clock.
     */
    static public long timeOffset = 0;

    static public long getTimeOffset(){
        return timeOffset;
    }

    static public long setTimeOffset(long ms){
        timeOffset = ms;
        return ms;
    }

    static public long getFineTime(){
        return new Date().getTime() + timeOffset;
    }

    /**
     * Returns the stored fix only if it is younger than acceptableOffset ms by the corrected
     * clock, e.g. with 5000 a fix 3000 ms old is returned and one 6000 ms old gives null; also
     * null when no fix is stored.
     */
    public static Location getLastLocation(long acceptableOffset) {
        if (currentLocation == null) return null;
        if (getFineTime() - currentLocation.getTime()  < acceptableOffset) {
            return currentLocation;
        } else {
            return null;
        }
    }

    static public FusedLocationProviderClient getFusedLocationClient(){
        return fusedLocationClient;
    }
    static public FusedLocationProviderClient setFusedLocationClient(FusedLocationProviderClient client){
        fusedLocationClient = client;
        return client;
    }


    static public LocationRequest locationRequest;
    static public GoogleApiClient apiClient;

    static public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    /**
     * Builds and connects the client only once; later calls return at once while apiClient is set.
     */
    static public void initGoogleAPIClient(final Context context){
        if (apiClient != null) return;
        apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        apiClient.connect();
    }

    static public boolean isIsTrackingIsStartedNow() {
        return trackingStarted;
    }

    static public boolean isSupported(final Context context){
        if (!Utils.isGooglePlayServicesAvailable(context)) return false;

        return true;
    }

    static public LocationCallback getLocationCallback() {
        return locationCallback;
    }

    static public boolean setTrackingStarted(boolean trackingStarted) {
        GPS.trackingStarted = trackingStarted;
        return trackingStarted;
    }

    static public StartTrackingResultListener getTrackingResultListener() {
        return trackingResultListener;
    }

    static public ArrayList getListeners() {
        return listeners;
    }

    /**
     * Relies on locationRequest and locationCallback set by startTracking. Checks the device
     * settings against the request; on success it creates the fused client, starts updates, sets
     * trackingStarted and reports success.
     */
    static public void requestLocationSettings(final Activity activity){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);
        SettingsClient client = LocationServices.getSettingsClient(activity);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    setFusedLocationClient(LocationServices.getFusedLocationProviderClient(activity));
                    getFusedLocationClient().requestLocationUpdates(getLocationRequest(), getLocationCallback(), null);
                    setTrackingStarted(true);

                    if (getTrackingResultListener() != null)
                        getTrackingResultListener().onStartTrackingResult(true, false);
                } catch (ApiException exception) {
                    // A resolvable problem opens the system dialog, whose answer returns through
                    // onActivityResult with code 31415; a send failure or a non-resolvable
                    // exception reports failure, as does SETTINGS_CHANGE_UNAVAILABLE, while any
                    // other status code reports nothing.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(activity, 31415);
                            } catch (IntentSender.SendIntentException e) {
                                if (getTrackingResultListener() != null)
                                    getTrackingResultListener().onStartTrackingResult(false, false);
                            } catch (ClassCastException ce) {
                                if (getTrackingResultListener() != null)
                                    getTrackingResultListener().onStartTrackingResult(false, false);
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            if (getTrackingResultListener() != null)
                                getTrackingResultListener().onStartTrackingResult(false, false);

                            break;
                    }
                }
            }
        });
    }

    /**
     * Code 31415 (settings dialog) starts updates on OK; code 31416, the code startTracking uses
     * for its permission request, reruns the settings check on OK. A non-OK result for either
     * reports failure; other codes are ignored.
     */
    @SuppressLint("MissingPermission")
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 31415:
                if (resultCode == Activity.RESULT_OK) {
                    setFusedLocationClient(LocationServices.getFusedLocationProviderClient(activity));
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,null);
                    trackingStarted = true;
                    if (trackingResultListener != null) trackingResultListener.onStartTrackingResult(true, false);
                } else {
                    if (trackingResultListener != null) trackingResultListener.onStartTrackingResult(false, false);
                }
                break;
            case 31416:
                if (resultCode == Activity.RESULT_OK) {
                    requestLocationSettings(activity);

                } else {
                    if (trackingResultListener != null) trackingResultListener.onStartTrackingResult(false, false);
                }
                break;
        }
    }

    static public void startTracking(final Activity activity, long minIntervalMs, long fastestIntervalMs, float desiredAccuracyMeters, final StartTrackingResultListener resultListener ){
        // On the main thread the call reruns itself on a new worker thread and returns, so the
        // rest, including the permission request and the settings check, is started off the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GPS.startTracking(activity, minIntervalMs, fastestIntervalMs, desiredAccuracyMeters, resultListener);
                }
            }).start();
            return;
        }


        // A second start while tracking is active changes nothing and reports (false, true).
        if (trackingStarted) {
                if (resultListener != null) resultListener.onStartTrackingResult(false, true);
        } else {
            trackingResultListener = resultListener;
            accuracyThreshold = desiredAccuracyMeters;
            // High-accuracy request; minIntervalMs is the preferred update interval and
            // fastestIntervalMs the fastest rate accepted.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(minIntervalMs);
            locationRequest.setFastestInterval(fastestIntervalMs);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Filters each delivered fix before storing it. With threshold 10 m: accuracy 12 is
            // rejected outright; a fix 5 m from a stored one of accuracy 6 is rejected at accuracy
            // 8 and accepted at 4; a fix 15 m away is accepted at any accuracy up to 10; a fix at
            // distance 0 is always rejected.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    List<Location> locations = locationResult.getLocations();
                    for (Location location : locations) {
                        if (location == null) continue;
                        // Measured for every fix but stored only for accepted ones; positive when
                        // the fix's clock is ahead of the device clock.
                        long diff = location.getTime() - new Date().getTime();
                        String message = "Пришла координата " +  location.toString();
                        Log.d("GPS", message);
                        if (location.getAccuracy() > getAccuracyThreshold()){
                            message = "Точность координаты " + location.getAccuracy() +" хуже заданной " + getAccuracyThreshold() + ", не фиксируем";
                            Log.d("GPS", message);
                            continue;
                        } else {
                            message = "Точность координаты " + location.getAccuracy() +" соответвует заданной " + getAccuracyThreshold();
                            Log.d("GPS", message);
                        }
                        if (getCurrentLocation() != null){
                             if (location.distanceTo(getCurrentLocation()) == 0f){
                                message = "Координаты не отличаются от предыдущей, не фиксируем";
                                Log.d("GPS", message);
                                continue;
                            } else if (location.distanceTo(getCurrentLocation()) < getAccuracyThreshold()){
                                message = "Расстояние до предыдущей координаты " + location.distanceTo(getCurrentLocation()) + " в пределах " + getAccuracyThreshold();
                                Log.d("GPS", message);
                                 if (location.getAccuracy() > getCurrentLocation().getAccuracy()){
                                     message = "Но точность " + location.getAccuracy() + " хуже чем у предыдущей " + getCurrentLocation().getAccuracy() + ", не фиксируем";
                                     Log.d("GPS", message);
                                     continue;
                                 } else {
                                     message = "Но точность " + location.getAccuracy() + " лучше чем у предыдущей " + getCurrentLocation().getAccuracy() + ", фиксируем";
                                     Log.d("GPS", message);

                                 }
                            }
                        }
                        setTimeOffset(diff);
                        message = "Уточнили разницу по времени " + getTimeOffset();
                        Log.d("GPS", message);
                        setCurrentLocation(location);

                        message = "Зафиксировали";
                        Log.d("GPS", message);
                        // Each listener gets the fix; an exception thrown by one is swallowed so
                        // the rest are still called.
                        for (Object obj : getListeners()){
                            GPSListener listener = (GPSListener) obj;
                            try{
                                listener.onNewLocation(location);
                            } catch (Exception e){
                            }

                        }
                    }
                }
            };

            // With permission already granted the settings check runs directly; otherwise the
            // request uses code 31416, which onActivityResult expects.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                requestLocationSettings(activity);
            }
            else
            {
                ActivityCompat.requestPermissions(activity, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION},31416);
            }

        }
    }

    /**
     * Does nothing unless a client, a callback and an active session all exist; the flag is
     * cleared before updates are removed.
     */
    static public void stopTracking(){
        if (fusedLocationClient == null) return;
        if (locationCallback == null) return;
        if (!trackingStarted) return;

        trackingStarted = false;
        fusedLocationClient.removeLocationUpdates(locationCallback);              }

}
