package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import java.util.Arrays;

import org.junit.Test;

/** The start. */
public class StartTest extends StandInTest {

    @Test
    public void startKeepsTheUserAndOpensTheSpaceDialog() throws Exception {
        space("meadows", "a.png", "b.png");
        MainActivity activity = start();
        int id = activity.getSharedPreferences("motchpref", 0).getInt("USERID", -1);
        assertEquals(Jutil.getPhoneModel() + "@" + id, activity.FULLPHONEUSER);
        assertEquals(Arrays.asList("random", "0.0%  meadows"), dialogRows());

        ViewPager pager = activity.findViewById(R.id.swipePager);
        assertEquals(10000, pager.getAdapter().getCount());
        assertEquals(5000, pager.getCurrentItem());
        assertEquals(activity.getWindow().getDecorView().getWidth(), pager.getWidth());

        // A second start must reuse the stored user id.
        assertEquals(activity.FULLPHONEUSER, start().FULLPHONEUSER);
    }
}
