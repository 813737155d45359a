// The application for runs here (robolectric.properties application=): the app's own App, with the stand-in of the
// built-in printer service registered before App.onCreate binds it; and start/stop of the network stand-ins for
// tests and the start command: WialonServer (the app's Wialon settings are pointed at it) and NtpServer on port 123.
package ru.synotor.mobile.standin.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import org.robolectric.Shadows;

import java.io.IOException;

import ru.synotor.mobile.App;
import ru.synotor.mobile.utils.SntpClient;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class NetStandIns extends App {

    /** stand-in of the built-in printer service: the vendor's interface declares no call the app makes */
    public static IWoyouService.Stub printer;
    public static WialonServer wialon;
    public static NtpServer ntp;

    @Override
    public void onCreate() {
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        printer = new IWoyouService.Stub() {};
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(intent.getPackage(), intent.getAction()), printer);
        ru.synotor.mobile.standin.ReceiverContext.track(this);
        super.onCreate();
    }

    /** starts the Wialon server (on wialonPort, 0 for a free one) and points the app at it, and the NTP server */
    public static void startServers(Context context, int wialonPort) throws IOException {
        wialon = new WialonServer(wialonPort);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settings_wialon_server", "127.0.0.1")
                .putString("settings_wialon_port", "" + wialon.port()).commit();
        ntp = new NtpServer(SntpClient.NTP_PORT);
    }

    public static void stopServers() throws IOException {
        if (wialon != null) wialon.close();
        if (ntp != null) ntp.close();
        wialon = null;
        ntp = null;
    }
}
