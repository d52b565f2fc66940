/*
 * Publishes connectivity as a LiveData Boolean while it has active observers: onActive picks a
 * listener by API level and onInactive removes it. From N the default network callback is used, on
 * L and M a callback for cellular or Wi-Fi networks, and below L the connectivity broadcast. Every
 * path posts through postValue, so updates can arrive from non-main threads and no value exists
 * until the first event.
 */
package de.melverel.xtransfer.util;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.lifecycle.LiveData;

public class NetworkLiveData extends LiveData<Boolean> {

    private Context context;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkLiveData(Context context) {
        this.context = context;
    }

    @Override
    protected void onActive() {
        super.onActive();

        // Fetched on each activation and kept for onInactive, which needs the same manager to
        // unregister.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(createNetworkCallback());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();

        // networkCallback is the field set by createNetworkCallback, so it matches whatever
        // onActive registered on L and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else {
            context.unregisterReceiver(connectivityReceiver);
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                // A network that is still connecting already counts as connected. An intent
                // without extras posts nothing.
                final boolean connected = ni != null && ni.isConnectedOrConnecting();
                postValue(Boolean.valueOf(connected));
            }
        }
    };

    private final ConnectivityManager.NetworkCallback createNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Each callback posts on its own, so when several networks match, the last
                    // event wins.
                    postValue(Boolean.valueOf(true));
                }

                @Override
                public void onLost(Network network) {
                    postValue(Boolean.valueOf(false));
                }
            };
            return networkCallback;
        } else {
            return null;
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final void registerNetworkCallback() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType
                (NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.registerNetworkCallback(builder.build(), createNetworkCallback());
    }
}
