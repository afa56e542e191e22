/*
 * Tests the space dialog, the image feed and swipe rating. A test puts spaces of image files in
 * place and starts MainActivity. It then picks a space or feeds from one. It drives the
 * DefunctViewPager with synthetic touch events and checks the cache lists, the text views, the
 * rating records and the shown bitmaps. The swipe and imageIn helpers at the end are shared by the
 * tests that swipe or look at a page.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The space dialog, the feed and swipe rating. */
public class FeedTest extends StandInTest {

    @Test
    public void dialogListsSpacesAndButtonsCloseAndReopenIt() throws Exception {
        space("meadows", "a.png", "b.png");
        space("seas", "c.png");
        MainActivity activity = start();
        // The first row is always "random". Each space follows it, prefixed by its covered
        // percentage.
        assertEquals(Arrays.asList("random", "0.0%  meadows", "0.0%  seas"), dialogRows());

        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.btn_yes).performClick();
        assertFalse(first.isShowing());

        activity.findViewById(R.id.buttonChooseSpace).performClick();
        dialogRows();
        // The button builds a new dialog rather than showing the closed one again.
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogShowsCoveredPercentageAndLeavesFullSpacesOut() throws Exception {
        space("meadows", "a.png");
        MainActivity activity = start();
        dialogRows();
        // Fields are joined by DELIM_TRACK. Here "half" has 30 and 10, so 30/(30+10) = 75%, shown
        // as "75.%".
        activity.new SpaceDialogClass(activity, new String[]{"half" + Jutil.DELIM_TRACK + "30" + Jutil.DELIM_TRACK + "10",
                "full" + Jutil.DELIM_TRACK + "5" + Jutil.DELIM_TRACK + "0"}).show();
        // The "full" record, whose last field is 0, does not appear at all.
        assertEquals(Arrays.asList("random", "75.%  half"), dialogRows());
    }

    @Test
    public void feedBuffersThreeImagesThenEnablesSwiping() throws Exception {
        space("meadows", "a.png", "b.png", "c.png", "d.png");
        MainActivity activity = start();
        pick("meadows");
        waitFor(() -> activity.cachedBitmapList.size() == 1);
        // One of three buffered images is cached, so two are left.
        assertEquals(" ...caching... 2 left", ((TextView) activity.findViewById(R.id.devTextView)).getText().toString());
        DefunctViewPager pager = activity.findViewById(R.id.swipePager);
        swipe(pager, -1);
        // Before the buffer is full the pager is disabled, so the swipe leaves it on the start
        // item, 5000.
        assertEquals(5000, pager.getCurrentItem());

        waitFor(() -> pager.isEnabled());
        swipe(pager, -1);
        // Once the pager is enabled, a leftward swipe moves on by one item.
        assertEquals(5001, pager.getCurrentItem());
        // Only three images are fetched for the buffer, in name order.
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), activity.cachedImgCodesList);
        // With four images and three fetched, one remains and none is covered yet.
        assertEquals("space: meadows \nremaining: 1 covered: 0\n", ((TextView) activity.findViewById(R.id.storyTextView)).getText().toString());
    }

    @Test
    public void anImageThatFailsToDecodeIsSkippedByFetchingAgain() throws Exception {
        space("meadows", "a.png", "c.png", "d.png");
        // The b.png file holds text, so it cannot be decoded. The feed fetches again, and b.png is
        // absent from the cache list.
        Files.write(new File(spaces, "meadows/b.png").toPath(), "no image".getBytes("UTF-8"));
        MainActivity activity = start();
        feed(activity, "meadows");
        assertEquals(Arrays.asList("a.png", "c.png", "d.png"), activity.cachedImgCodesList);
    }

    @Test
    public void randomFetchesFromListedSpaces() throws Exception {
        space("meadows", "a.png", "b.png", "c.png");
        space("seas", "d.png", "e.png", "f.png");
        MainActivity activity = start();
        feed(activity, "random");
        // In random mode each cached image must come from one of the listed spaces.
        for (String space : activity.cachedSpaceList) assertTrue(space, space.equals("meadows") || space.equals("seas"));
    }

    @Test
    public void exhaustedSpaceReopensTheDialog() throws Exception {
        space("meadows", "a.png", "b.png");
        MainActivity activity = start();
        pick("meadows");
        Dialog picked = ShadowDialog.getLatestDialog();
        // When the space runs out, a new dialog replaces the one the pick used.
        waitFor(() -> ShadowDialog.getLatestDialog() != picked);
        assertEquals(Arrays.asList("random", "0.0%  meadows"), dialogRows());
        assertEquals("ALL DONE!!", ((TextView) activity.findViewById(R.id.devTextView)).getText().toString());
        // Both images are cached, yet the pager stays disabled.
        assertEquals(2, activity.cachedBitmapList.size());
        assertFalse(activity.findViewById(R.id.swipePager).isEnabled());
    }

    @Test
    public void swipesRateLikeAndDislikeAndShowTheNextImage() throws Exception {
        space("meadows", "a.png", "suggested.png", "t.png", "u.png", "v.png");
        MainActivity activity = start();
        feed(activity, "meadows");
        DefunctViewPager pager = activity.findViewById(R.id.swipePager);

        swipe(pager, 1);
        waitFor(() -> pager.isEnabled());
        // A rating record is the user, the space, a number and the image name, joined by tabs. A
        // rightward swipe on a.png records 2.
        assertEquals(Arrays.asList(activity.FULLPHONEUSER + "\tmeadows\t2\ta.png"), ratings());
        assertEquals(1, activity.getSharedPreferences("motchpref", 0).getInt("ratedPositively", -1));
        assertEquals(activity.cachedBitmapList.get(2), imageIn(activity, 4998));
        // After the rightward swipe the pager sits at 4999. Both neighbours, 4998 and 5000, show
        // the third cached image, so either next swipe reveals it.
        assertEquals(activity.cachedBitmapList.get(2), imageIn(activity, 5000));
        TextView story = activity.findViewById(R.id.storyTextView);
        assertEquals(Color.parseColor("green"), story.getCurrentTextColor());

        swipe(pager, -1);
        waitFor(() -> pager.isEnabled());
        // The leftward swipe on suggested.png records 4.
        assertEquals(activity.FULLPHONEUSER + "\tmeadows\t4\tsuggested.png", ratings().get(1));
        assertEquals(1, activity.getSharedPreferences("motchpref", 0).getInt("ratedNegatively", -1));
    }

    @Test
    public void rightAfterASpaceChangeNothingIsSavedSharedOrSwiped() throws Exception {
        space("meadows", "a.png", "b.png", "c.png");
        MainActivity activity = start();
        feed(activity, "meadows");
        activity.findViewById(R.id.buttonChooseSpace).performClick();
        pick("meadows");
        activity.findViewById(R.id.buttonLove).performClick();
        activity.findViewById(R.id.buttonShare).performClick();
        swipe(activity.findViewById(R.id.swipePager), 1);
        assertTrue(Jutil.getListFiles("saved").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the same space is picked again, love, share and swipe all do nothing. No file is
        // saved, no activity starts and the pager stays at 5000.
        assertEquals(5000, ((DefunctViewPager) activity.findViewById(R.id.swipePager)).getCurrentItem());
    }

    @Test
    public void draggingFadesInTheOverlay() throws Exception {
        space("meadows", "a.png", "b.png", "c.png");
        MainActivity activity = start();
        feed(activity, "meadows");
        DefunctViewPager pager = activity.findViewById(R.id.swipePager);
        Bitmap shown = imageIn(activity, 5000);

        pager.beginFakeDrag();
        // Drags leftward by half the pager's width without releasing.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        Bitmap blend = imageIn(activity, 5000);
        assertNotSame(shown, blend);
        int pixel = blend.getPixel(blend.getWidth() / 2, blend.getHeight() * 3 / 4);
        // The page's bitmap is replaced by a blend. Its pixel at mid-width and three-quarter
        // height is reddish.
        assertTrue("dislike overlay", Color.red(pixel) > 100 && Color.green(pixel) < 100);
    }

    /** A finger's quick swipe across the pager: to the left for dx -1, to the right for 1. */
    private static void swipe(View pager, int dx) {
        long t = SystemClock.uptimeMillis();
        // The finger starts 125 px on the side opposite dx, then moves 50 px per step. For dx -1
        // it goes from centre+125 to centre-175.
        float x = pager.getWidth() / 2f - dx * 125, y = pager.getHeight() / 2f;
        for (int i = 0; i <= 6; i++) {
            // Step 0 is down and step 6 is up. The steps are 10 ms apart, so 300 px pass in 60 ms,
            // fast enough to count as a fling.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x + dx * i * 50, y, 0));
        }
        // the pager settles over the frames that draw it, which the host does not draw: two do it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        // Lets the main looper run what the settled scroll posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Bitmap imageIn(MainActivity activity, int slot) {
        DefunctViewPager pager = activity.findViewById(R.id.swipePager);
        // The adapter's registered fragment for that pager position holds the page. Its image
        // view's bitmap is returned so callers can compare by identity.
        View page = ((RecursedFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(slot).getView();
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.swipeImageView)).getDrawable()).getBitmap();
    }
}
