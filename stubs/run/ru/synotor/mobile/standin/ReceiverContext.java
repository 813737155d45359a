/*
 * Stand-in for the Android host (runs here only): Android hands a receiver that an activity registers
 * the activity itself as its context. Robolectric 4.18.1 gives every activity the application's
 * ContextImpl and hands receivers the sender's context. Register notes the activity being created or
 * resumed when a receiver is registered, Deliver passes it to the receiver.
 */
package ru.synotor.mobile.standin;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReceiverContext {
    static final Map<BroadcastReceiver, Context> owners = new WeakHashMap<>();
    static Activity current;

    /** Follows the activity whose onCreate/onResume runs: the one that registers receivers there. */
    public static void track(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPreCreated(Activity a, Bundle b) { current = a; }
            public void onActivityPreResumed(Activity a) { current = a; }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { if (current == a) current = null; }
        });
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Register extends ShadowContextImpl {
        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            if (current != null)
                owners.put(receiver, current);
            return super.registerReceiver(receiver, filter);
        }
    }

    @Implements(BroadcastReceiver.class)
    public static class Deliver extends ShadowBroadcastReceiver {
        @RealObject BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            Context owner = owners.get(real);
            super.onReceive(owner != null ? owner : context, intent, abort);
        }
    }
}
