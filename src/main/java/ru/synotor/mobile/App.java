/*
 * Application subclass that runs its setup on startup. It stores a process-wide context,
 * initializes logging and the GPS helper, then starts and binds an external AIDL service. The
 * service proxy is kept in woyouService for as long as the connection is up.
 */
package ru.synotor.mobile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.synotor.mobile.utils.GPS;
import ru.synotor.mobile.utils.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Root class
 */

public class App extends Application {

    /**
     * Null until onCreate assigns it, so getAppContext returns null if it is read before the
     * application has been created.
     */
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Null before the binding connects and again after a disconnect, so callers must check it
     * before each use.
     */
    public IWoyouService woyouService;


    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // configure log module
        Log.init();

        // connect to google api
        GPS.initGoogleAPIClient(getApplicationContext());


        // Init and connect to service in system
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Starting the service as well as binding it keeps it running on its own, not only while
        // this binding lasts. BIND_AUTO_CREATE creates the service if it is not already running.
        this.startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }


}
