/*
 * Tests the love button. It saves the image on screen to the saved folder, shows a toast and
 * records a rating of 5 for it.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The love button. */
public class LoveTest extends StandInTest {

    @Test
    public void loveSavesAndRatesTheImageOnScreen() throws Exception {
        space("meadows", "a.png", "b.png", "c.png", "d.png");
        MainActivity activity = start();
        feed(activity, "meadows");

        activity.findViewById(R.id.buttonLove).performClick();
        assertTrue(new File(activity.getFilesDir(), "saved/a.png").exists());
        assertEquals("Image liked!", ShadowToast.getTextOfLatestToast());
        // Love also leads to more fetching. The record is read only once the cache holds all four
        // images.
        waitFor(() -> activity.cachedBitmapList.size() == 4);
        assertEquals(Arrays.asList(activity.FULLPHONEUSER + "\tmeadows\t5\ta.png"), ratings());
    }
}
