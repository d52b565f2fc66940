package de.melverel.xtransfer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.AppContext;
import de.melverel.xtransfer.Constants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Utility class for Wi-Fi specific things.
 *
 */
public class WifiUtils {

    /**
     * Methode zum erkennen, ob der Hotspot aktiviert ist
     *
     * @return aktiviert (true/false)
     */
    public static boolean isHotspotEnabled() {
        // Calls the hidden isWifiApEnabled by reflection. If the method is not declared on the
        // manager's class, or the call fails, the result is false.
        WifiManager wifi = (WifiManager) AppContext.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        Method[] wmMethods = wifi.getClass().getDeclaredMethods();

        for (Method method : wmMethods) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    return (boolean) method.invoke(wifi);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean isUsbTetheringEnabled() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getDeclaredMethods only lists methods of the runtime class itself, not inherited ones.
        Method[] connectivityMethods = cm.getClass().getDeclaredMethods();

        for (Method method : connectivityMethods) {
            if (method.getName().equals("getTetheredIfaces")) {
                try {
                    // USB tethering is reported when any tethered interface name contains "rndis".
                    // Only the first getTetheredIfaces method found is tried.
                    String[] tetherInterfaces = (String[]) method.invoke(cm);
                    for (String iface : tetherInterfaces) {
                        if (iface.contains("rndis"))
                            return true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return false;
    }


    /**
     * Helper method for getting the IP address of the local Wi-Fi connection.
     *
     * @param context environment variable
     * @return the IP as string, or null without a Wi-Fi address
     */
    public static String getLocalIpAddress(final Context context) {

        // Fixed addresses are returned for USB tethering and hotspot, checked in that order before
        // any Wi-Fi lookup.
        if (isUsbTetheringEnabled())
            return "192.168.42.129";

        if (isHotspotEnabled())
            return Constants.DEFAULT_TETHERING_GW_IP;

        // Detect device's IPv4 address from Wi-Fi.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Get non-null connection info,
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null == wifiInfo)
            return null;

        // ... and then the IP address, expressed as a single int.
        int ip = wifiInfo.getIpAddress();
        // zero while Wi-Fi is not connected
        if (ip == 0)
            return null;

        // Finally, convert IP integer to its string dotted representation, in ASCII digits.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static String getBssid(final Context context) {
        // Returns "" while the hotspot is on. Otherwise it passes on whatever the connection info
        // holds.
        if (isHotspotEnabled())
            return "";

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }

    public static String getSsid(final Context context) {
        if (isHotspotEnabled())
            return "";

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();

        // The platform reports "<unknown ssid>" when the SSID is not available, and that is mapped
        // to "". A known SSID is returned as given, which may include quotes.
        if (ssid.equals("<unknown ssid>"))
            ssid = "";
        return ssid;
    }
}
