/*
 * Checks that NetworkLiveData registers a network callback while it is observed. It also checks
 * that the callback's onAvailable and onLost reach the observer as true and false, and that the
 * callback is unregistered when the observer goes.
 */
package de.melverel.xtransfer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import androidx.lifecycle.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkLiveDataTest {

    /** True and false are posted as the network comes and goes, while observed. */
    @Test
    public void postsConnectivityWhileObserved() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkLiveData live = new NetworkLiveData(RuntimeEnvironment.getApplication());
        List<Boolean> posted = new ArrayList<>();
        Observer<Boolean> observer = posted::add;
        live.observeForever(observer);

        // Takes the single callback registered on observing; calling it directly does what the
        // system would do on a network change.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        callback.onAvailable(network);
        // Values reach the observer only once the main looper runs, so the looper is idled after
        // each call.
        shadowOf(Looper.getMainLooper()).idle();
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), posted);

        live.removeObserver(observer);
        // Removing the only observer unregisters the callback.
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
