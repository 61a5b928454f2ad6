/*
 * Keeps a static handle to the running application, set in onCreate, so static helpers such as
 * getAppString can reach resources. It also creates a single analytics tracker on first request
 * and reuses it afterwards. Finally, it turns each system connectivity change into a SplashScreen
 * refresh broadcast.
 */
package com.dorlenia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class App extends Application {

    /**
     * Stays null until onCreate runs, so getInstance and getAppString must only be called after
     * application startup.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    private static final String TRACKING_ID_PRIMARY = "UA-00000000-1";

    private static final String TRACKING_ID_SECONDARY = "UA-00000000-2";

    private Tracker tracker;

    public static String getAppString(int resId) {
        return getInstance().getString(resId);
    }

    /**
     * The method is synchronized so that callers racing on the first request get one shared
     * tracker. ServerActivity fetches it in its onCreate.
     */
    public synchronized Tracker getTracker() {
        return tracker == null ? tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID_PRIMARY) : tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handle is stored before the receiver is registered, so getInstance is already usable
        // when the first connectivity broadcast arrives.
        instance = this;

        // Tells the splash's NetworkStatusReceiver of each connectivity change
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The NetworkStatus extra is "1" when SplashScreen.isNetworkAvailable reports a
                // network and "0" otherwise.
                sendBroadcast(new Intent(SplashScreen.TUI_REFRESH_ACTION)
                        .putExtra("NetworkStatus", SplashScreen.isNetworkAvailable(context) ? "1" : "0"));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
