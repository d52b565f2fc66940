/*
 * Walks the Wi-Fi Direct flow through EngineImport's WTG_P_wd_* calls and the system broadcasts
 * the app listens for, checking each engine callback that Host records. The test adds the Wi-Fi
 * Direct feature and turns GPS off, then initialises. It then finds the registered
 * WiFiDirectBroadcastReceiver and reads its handler's manager and channel by reflection, so it can
 * supply connection info. Broadcasts are delivered by idling the main looper. The final disconnect
 * is checked through the receiver's absence and the last callback.
 */
package de.melverel.xtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import de.melverel.xtransfer.wifip2p.WiFiDirectBroadcastReceiver;
import de.melverel.xtransfer.wifip2p.WifiPeerHandler;
import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {

    /**
     * The address ends in the status code, so devices here differ only when their statuses do:
     * AVAILABLE 3 gives ...:03, and INVITED 1 gives ...:01.
     */
    private static WifiP2pDevice device(String name, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = "02:00:00:00:00:0" + status;
        device.status = status;
        return device;
    }

    /**
     * Empty once the receiver has been unregistered.
     */
    private static Optional<BroadcastReceiver> p2pReceiver() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(w -> w.broadcastReceiver).filter(r -> r instanceof WiFiDirectBroadcastReceiver).findFirst();
    }

    /** Location prompt, P2P listening, peers (available ones only), own device, connection, clean-up. */
    @Test
    public void wifiDirectReportsToEngine() throws Exception {
        MainActivity activity = Host.start();
        FeatureInfo wifiDirect = new FeatureInfo();
        wifiDirect.name = PackageManager.FEATURE_WIFI_DIRECT;
        shadowOf(activity.getPackageManager()).addSystemAvailableFeature(wifiDirect);
        // With GPS off, init reports false and opens the location settings.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(EngineImport.WTG_P_wd_is_available());

        EngineImport.WTG_P_wd_init(true);
        assertTrue(Host.calls().contains("WTG_wd_on_gps_status[false]"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Waits until the receiver shows up among the application's registered receivers.
        Host.await(() -> p2pReceiver().isPresent());
        WifiPeerHandler handler = ReflectionHelpers.getField(p2pReceiver().get(), "wifiPeerHandler");

        // Tablet is AVAILABLE and Laptop is CONNECTED; only Tablet must reach the engine.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                        device("Tablet", WifiP2pDevice.AVAILABLE), device("Laptop", WifiP2pDevice.CONNECTED))))));
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("Phone", WifiP2pDevice.INVITED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.calls().contains("WTG_wd_on_discover_info[[Tablet,02:00:00:00:00:03]]"));
        assertTrue(Host.calls().contains("WTG_wd_on_self_device_info[Phone, 02:00:00:00:00:01]"));

        EngineImport.WTG_P_wd_connect("02:00:00:00:00:03");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, 1});
        shadowOf(handler.manager).setConnectionInfo(handler.channel, info);
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.calls().contains("WTG_wd_on_connection_info[192.0.2.1, true]"));

        // Disconnect, then channel loss: the receiver must be unregistered, and on_disconnect must
        // be the last callback.
        EngineImport.WTG_P_wd_disconnect();
        handler.onChannelDisconnected();
        assertFalse(p2pReceiver().isPresent());
        assertTrue(Host.calls().endsWith("WTG_wd_on_disconnect[]"));
    }
}
