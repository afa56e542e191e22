package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends StandInTest {

    @Test
    public void startMakesUserAndOpensTheSpaceDialog() throws Exception {
        space("meadows", "a.png", "b.png");
        MainActivity activity = start();
        assertEquals(Arrays.asList("random", "0.0%  meadows"), dialogRows());
        ViewPager pager = activity.findViewById(R.id.swipePager);
        assertEquals(10000, pager.getAdapter().getCount());
        assertEquals(5000, pager.getCurrentItem());
        assertNotNull(activity.FULLPHONEUSER);
    }
}
