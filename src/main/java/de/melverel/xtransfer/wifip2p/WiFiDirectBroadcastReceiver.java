/*
 * Routes Wi-Fi P2P system broadcasts to a WifiPeerHandler. An enabled state triggers a device-info
 * request on Android 10 and later, and peer changes go to the app's P2P controller. A connected
 * network triggers a connection-info request, and own-device changes update the handler. Most
 * branches call through the handler's manager and channel, so those must be set before broadcasts
 * arrive.
 */
package de.melverel.xtransfer.wifip2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import app.AppContext;

import timber.log.Timber;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    public String TAG = getClass().getSimpleName();

    private WifiPeerHandler wifiPeerHandler = null;

    DeviceNameListener deviceNameListener = null;

    public WiFiDirectBroadcastReceiver(WifiPeerHandler wifiPeerHandler) {
        this.wifiPeerHandler = wifiPeerHandler;
        // The device-info listener is created only above Android 9, matching the guard in
        // onReceive, because requestDeviceInfo is not available on older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            deviceNameListener = new DeviceNameListener();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A receiver built with a null handler ignores every broadcast.
        if (wifiPeerHandler == null) return;

        String action = intent.getAction();

        Timber.e("@@@@@@@@@@@ P2P Action: " + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

            // A missing extra defaults to -1, which falls through to the disabled branch.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // Wifi P2P is enabled
                Timber.e("@@@@@@@@@@@ wifi p2p enabled");

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    wifiPeerHandler.manager.requestDeviceInfo(wifiPeerHandler.channel, deviceNameListener);
                }

            } else {
                // Wi-Fi P2P is not enabled
                Timber.e("@@@@@@@@@@@ wifi p2p disabled");
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            // A non-empty list from the broadcast is handed over directly. A null or empty list
            // instead makes the manager fetch the current peers, with the controller as the
            // listener that receives them.
            WifiP2pDeviceList peerList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);

            // on peer info change
            if (peerList != null && !peerList.getDeviceList().isEmpty()) {
                AppContext.getP2pController().onPeersAvailable(peerList);
            } else {
                // Request the peer list manually
                if (wifiPeerHandler.manager != null)
                    wifiPeerHandler.manager.requestPeers(wifiPeerHandler.channel, AppContext.getP2pController());
            }

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            //no wifi p2p listener active, but connection can come trough
            if (wifiPeerHandler.manager == null) return;

            // Only a connected network leads to a connection-info request; a disconnect is not
            // acted on here.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected()) {
                wifiPeerHandler.requestWifiP2PConnectionInfo();
            }

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            wifiPeerHandler.updateThisDevice(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
        }
    }

    /**
     * Receives this device's details from requestDeviceInfo and passes them to the handler, just
     * as a device-changed broadcast does.
     */
    public class DeviceNameListener implements WifiP2pManager.DeviceInfoListener {
        @Override
        public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
            Timber.e("@@@@@@@@@@@ onDeviceInfoAvailable");
            wifiPeerHandler.updateThisDevice(wifiP2pDevice);
        }
    }
}
