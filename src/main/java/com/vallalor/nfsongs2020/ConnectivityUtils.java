/*
 * Answers three questions about the device's active network; each call asks the system anew, and
 * having no active network makes all three false.
 */
package com.vallalor.nfsongs2020;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as the ConnectivityManager reports it, asked through the running
 * application's context.
 */
final class ConnectivityUtils {

  private ConnectivityUtils() {
  }

  private static NetworkInfo activeNetwork() {
    ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo();
  }

  static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isAvailable();
  }

  static boolean isOnline() {
    NetworkInfo info = activeNetwork();
    // Connected is stricter than available: a network can be available while no connection is set
    // up yet.
    return info != null && info.isConnected();
  }

  static boolean isWifi() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
