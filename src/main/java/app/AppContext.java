package app;

import android.content.Context;

import de.melverel.xtransfer.LocationEnabler;
import de.melverel.xtransfer.p2p.P2pController;

/**
 * The running app's context (its activity), Wi-Fi Direct controller and location enabler, set by
 * MainActivity before anything else reads them.
 */
public class AppContext {
    private static Context context;
    private static P2pController p2pController;
    private static LocationEnabler locationEnabler;

    public static void set(Context context, P2pController p2pController, LocationEnabler locationEnabler) {
        AppContext.context = context;
        AppContext.p2pController = p2pController;
        AppContext.locationEnabler = locationEnabler;
    }

    public static Context getContext() {
        return context;
    }

    public static P2pController getP2pController() {
        return p2pController;
    }

    public static LocationEnabler getLocationEnabler() {
        return locationEnabler;
    }
}
