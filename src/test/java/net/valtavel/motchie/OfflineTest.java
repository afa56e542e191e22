/*
 * Tests the feed with no network. The active network info is cleared, a space is picked, and
 * nothing gets cached. Once the network returns, the feed fills its buffer of three.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** No network. */
public class OfflineTest extends StandInTest {

    @Test
    public void feedWaitsForTheNetworkThenGoesOn() throws Exception {
        space("meadows", "a.png", "b.png", "c.png", "d.png");
        MainActivity activity = start();
        dialogRows();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Null network info makes Jutil.isNetworkAvailable report false.
        shadowOf(cm).setActiveNetworkInfo(null);

        pick("meadows");
        assertEquals("no internet connection!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds pass with no connection, and still nothing is cached or swipeable.
        assertEquals(0, activity.cachedBitmapList.size());
        assertFalse(activity.findViewById(R.id.swipePager).isEnabled());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restores the saved network info, then gives the looper time to retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> activity.findViewById(R.id.swipePager).isEnabled());
        assertEquals(3, activity.cachedBitmapList.size());
    }
}
