/*
 * Watches connectivity. registerConnectivityReceiver creates and registers a receiver that
 * remembers whether the network was up. The receiver posts an EventBus message only on a change
 * from disconnected to connected. It keeps its context, so unregisterConnectivityReceiver can
 * remove it from the same one.
 */
package com.pelsatra.reader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

/** Network state, and a receiver that posts message 2147483632 when the network comes back. */
public class NetWorkUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity manager, or no active network, counts as disconnected.
        return info != null && info.isConnected();
    }

    public static XBroadcastReceiver registerConnectivityReceiver(Context context) {
        XBroadcastReceiver receiver = new XBroadcastReceiver(context);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    public static void unregisterConnectivityReceiver(XBroadcastReceiver receiver) {
        // Unregistering twice, or unregistering a receiver that was never registered, is ignored.
        try {
            receiver.context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }

    public static class XBroadcastReceiver extends BroadcastReceiver {
        final Context context;
        private boolean connected;

        XBroadcastReceiver(Context context) {
            this.context = context;
            // Starts from the current state, so a broadcast arriving right after registration does
            // not post while the network is already connected.
            connected = isNetworkConnected(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean now = isNetworkConnected(context);
            // Posts only on the transition to connected, so repeated broadcasts while online post
            // nothing more.
            if (now && !connected) {
                EventBus.getDefault().post(Message.obtain(null, 2147483632));
            }
            // Stored on every broadcast, so a later loss followed by a return posts again.
            connected = now;
        }
    }
}
