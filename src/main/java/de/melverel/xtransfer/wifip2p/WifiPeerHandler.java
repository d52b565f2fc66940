/*
 * Wraps WifiP2pManager for one device. startWifiP2pListening obtains the manager and channel,
 * clears earlier P2P state, registers a WiFiDirectBroadcastReceiver bound to this handler and can
 * create a group. Framework results come back through the listener interfaces implemented here and
 * go out to one WifiP2PCallbacks as strings and flags. The receiver reads the public manager,
 * channel and receiver fields, so listening must start before discovery or connection calls. A
 * completed connection unregisters the receiver and stops discovery.
 */
package de.melverel.xtransfer.wifip2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Combination of the WifiP2P Interface with a callback interface.
 */
public class WifiPeerHandler
        implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener, WifiP2pManager.GroupInfoListener {
    /**
     * Interface for return values of connection status and viewer ip address
     */
    public interface WifiP2PCallbacks {
        void onConnectionInfo(String goa, boolean server);

        /**
         * Receives this device's name and P2P address; the discovery retry also calls it with two
         * empty strings once discovery has been stopped.
         */
        void onSelfDeviceInfo(String dname, String daddr);

        void onDisconnect();

        /**
         * Receives one "name,address" string per available peer; it is not called when no peer is
         * available.
         */
        void onDiscoverInfo(String[] info);
    }

    // Callback interface
    private WifiP2PCallbacks cb = null;

    // First created instance
    private static WifiPeerHandler instance = null;

    /**
     * Returns the first handler ever constructed, or null if none exists yet; later instances
     * never replace it.
     */
    public static WifiPeerHandler get() {
        return instance;
    }

    public WifiPeerHandler(WifiP2PCallbacks cb) {
        this.cb = cb;
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * Set by startWifiP2pListening and read directly by the broadcast receiver; both stay null
     * until then.
     */
    public WifiP2pManager manager = null;
    public WifiP2pManager.Channel channel = null;

    private Context ctx;

    public BroadcastReceiver receiver = null;
    public IntentFilter intentFilter;

    /**
     * Inits wifi direct communication channel. Starts the group creation if wanted.
     */
    public void startWifiP2pListening(boolean createGroup, Context ctx) {
        this.ctx = ctx;
        this.manager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        // Binding the channel to the main looper delivers framework listener callbacks on the main
        // thread, and passing this handler lets it hear channel loss.
        this.channel = manager.initialize(ctx, Looper.getMainLooper(), this);
        // Runs after the new channel exists, so teardown goes through it. It also runs before the
        // new receiver is assigned, so the receiver from an earlier call is the one unregistered.
        cleanup(ctx);
        // Indicates a change in the Wi-Fi P2P status.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        receiver = new WiFiDirectBroadcastReceiver(this);
        ctx.registerReceiver(receiver, intentFilter);
        if (createGroup)
            manager.createGroup(channel, null);
    }

    private boolean discoveryStopped;

    /**
     * Starts WifiP2P peer discovery
     */
    public void startPeerDiscovery() {
        discoveryStopped = false;
        // Searching for peers
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Timber.i("Discovery Initiated");
            }

            @Override
            public void onFailure(int reasonCode) {
                Timber.e("Discovery Failed : " + reasonCode);
                // Retry after 5 seconds while the framework is busy
                if (reasonCode == WifiP2pManager.BUSY) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!discoveryStopped)
                                startPeerDiscovery();
                            else
                                cb.onSelfDeviceInfo("", "");
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Connects to a devices wifi p2p address
     */
    public void connectWifiP2PDevice(String addr) {

        WifiP2pConfig config = new WifiP2pConfig();
        // A null or empty address is logged and ignored before the manager is even checked.
        if (!TextUtils.isEmpty(addr)) {
            config.deviceAddress = addr;
        } else {
            Timber.e(addr);
            return;
        }

        if (manager == null) {
            return;
        }

        Timber.d("@@@@@@@@@ connecting trough wifi p2p");

        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Timber.d("Connect OK");
            }

            @Override
            public void onFailure(int reason) {
                Timber.d("Connect failed. %s", reason);
            }
        });
    }

    /**
     * Tries to disconnect and clear this devices wifi p2p connection
     */
    public void cleanup(Context ctx) {
        // Marks discovery stopped first, so a pending BUSY retry ends even when the manager calls
        // below are skipped.
        discoveryStopped = true;
        if (ctx != null && channel != null && manager != null) {
            // Each teardown step has its own try block, so a failure in one does not skip the
            // rest. The null listeners mean their outcomes are not reported.
            try {
                manager.stopPeerDiscovery(channel, null);
            } catch (Exception e) {
            }
            try {
                manager.removeGroup(channel, null);
            } catch (Exception e) {
            }
            try {
                manager.cancelConnect(channel, null);
            } catch (Exception e) {
            }
            try {
                manager.clearServiceRequests(channel, null);
            } catch (Exception e) {
            }
        }
        // The receiver field is not cleared, so a later call tries to unregister it again and the
        // catch absorbs the error if it is no longer registered.
        if (receiver != null) {
            try {
                ctx.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
    }

    // Interface wrapping functions also needed in receiver
    void updateThisDevice(WifiP2pDevice device) {
        Timber.i("About to update the device details...");

        // Reached both from device-changed broadcasts and from the device-info listener; a null
        // device leaves thisDevice unchanged and sends no callback.
        if (device == null)
            return;

        Timber.i("The device: " + device.deviceName);
        Timber.i("The device address: " + device.deviceAddress);

        this.thisDevice = device;
        if (cb != null)
            cb.onSelfDeviceInfo(device.deviceName, device.deviceAddress);
    }

    void requestWifiP2PConnectionInfo() {
        manager.requestConnectionInfo(channel, this);
    }

    public WifiP2pDevice thisDevice;

    /**
     * Sys callback when wifi p2p group info is available.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {

        if (group == null)
            return;

        // Group info is requested only when this device owns the group, and it is only logged.
        Timber.i("Group info: SSID: " + group.getNetworkName());
    }

    /**
     * Sys callback when wifi p2p peerinfo is available.
     * Reports the available peers as "name,address" entries.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        List<WifiP2pDevice> refreshedPeers = new ArrayList<>();
        refreshedPeers.addAll(peers.getDeviceList());

        ArrayList<String> availableClients = new ArrayList<>();
        WifiP2pDevice device;

        int i;
        for (i = 0; i < refreshedPeers.size(); i++) {

            device = refreshedPeers.get(i);
            // Only peers with AVAILABLE status are reported. For example, a list holding one
            // AVAILABLE and one CONNECTED peer yields a single "name,address" entry.
            if (device.status == WifiP2pDevice.AVAILABLE) {
                availableClients.add(device.deviceName + "," + device.deviceAddress);
                Timber.e("Peer Device: " + device.deviceName + "," + device.deviceAddress);
            }
        }
        // An empty result sends no callback, so callers never receive an empty array.
        if (availableClients.size() == 0)
            return;

        if (cb != null)
            cb.onDiscoverInfo(availableClients.toArray(new String[0]));
    }

    /**
     * Sys callback when wifi p2p connection info is available.
     */
    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {

        if (info == null)
            return;

        // Connection info without a group owner address is ignored, leaving the receiver and
        // discovery active.
        if (info.groupOwnerAddress == null)
            return;

        // Once connected, the receiver is unregistered and discovery stopped, so no further P2P
        // broadcasts reach this handler through it.
        if (receiver != null) {
            try {
                ctx.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        try {
            manager.stopPeerDiscovery(channel, null);
        } catch (Exception e) {
        }
        // getHostAddress gives the textual IP. The group owner gets its own address and true,
        // while a client gets the owner's address and false.
        String groupOwnerAddress = info.groupOwnerAddress.getHostAddress();

        Timber.i("This device is group owner: " + info.isGroupOwner);
        if (info.isGroupOwner) {
            manager.requestGroupInfo(channel, this);
        }
        if (cb != null)
            cb.onConnectionInfo(groupOwnerAddress, info.isGroupOwner);
    }

    @Override
    public void onChannelDisconnected() {
        if (cb != null)
            cb.onDisconnect();
    }

    /**
     * Maps a WifiP2pDevice status code to a display label, returning "Unknown" for any other
     * value.
     */
    private static String getDeviceStatus(int deviceStatus) {
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }

    public static boolean supportsWifiP2P(Context ctx) {
        // Scans the system's available features for the Wi-Fi Direct feature name, ignoring case
        // and skipping null entries; no match returns false.
        FeatureInfo[] features = ctx.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo f : features) {
            if (f != null && f.name != null && f.name.equalsIgnoreCase(PackageManager.FEATURE_WIFI_DIRECT))
                return true;
        }
        return false;
    }
}
