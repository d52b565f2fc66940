/*
 * Each WifiPeerHandler callback is passed unchanged to the matching EngineExport method. Start,
 * discovery, connect and stop are thin calls into the handler. Start and stop use the context
 * stored in AppContext, so AppContext.set has to have run before either is called. The constructor
 * reads nothing from AppContext, which lets MainActivity build the controller inside its own set
 * call.
 */
package de.melverel.xtransfer.p2p;

import android.content.Context;

import app.AppContext;
import de.melverel.xtransfer.LocationEnabler;
import de.melverel.xtransfer.wifip2p.WifiPeerHandler;

import wtg.common.EngineExport;

/**
 * The app's Wi-Fi Direct controller: runs P2P on the app's activity and reports peers, this
 * device, connections and disconnects to the engine.
 */
public class P2pController extends WifiPeerHandler {

    public P2pController() {
        super(new WifiP2PCallbacks() {
            @Override
            public void onConnectionInfo(String goa, boolean server) {
                EngineExport.WTG_wd_on_connection_info(goa, server);
            }

            @Override
            public void onSelfDeviceInfo(String dname, String daddr) {
                EngineExport.WTG_wd_on_self_device_info(dname, daddr);
            }

            @Override
            public void onDisconnect() {
                EngineExport.WTG_wd_on_disconnect();
            }

            @Override
            public void onDiscoverInfo(String[] info) {
                EngineExport.WTG_wd_on_discover_info(info);
            }
        });
    }

    /**
     * createGroup is passed straight to the handler's listening setup.
     */
    public void start(boolean createGroup, LocationEnabler enabler) {
        startWifiP2pListening(createGroup, AppContext.getContext());
    }

    public void discoverPeers() {
        startPeerDiscovery();
    }

    public void connect(String mac) {
        connectWifiP2PDevice(mac);
    }

    public void stop(LocationEnabler enabler) {
        // Releases the handler's P2P state using the stored context.
        cleanup(AppContext.getContext());
    }

    /**
     * Static, so it can be asked before any controller exists.
     */
    public static boolean isWifiDirectAvailable(Context context) {
        return supportsWifiP2P(context);
    }
}
