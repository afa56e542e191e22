/*
 * Walks a first start through the three-page story, checks its first page, then drags on to start
 * the feed, and checks that a later start sets up no story.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The story pages. */
public class StoryTest extends StandInTest {

    @Test
    public void firstStartShowsTheStoryAndScrollingOnStartsTheFeed() throws Exception {
        space("meadows", "a.png");
        MainActivity activity = start();
        dialogRows();
        // The dialog is confirmed without picking a row, and the story is expected because no
        // story_shown value is stored yet.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ViewPager story = activity.findViewById(R.id.storyPager);
        assertEquals(3, story.getAdapter().getCount());
        View page = ((Fragment) story.getAdapter().instantiateItem(story, 0)).getView();
        assertNotNull(((ImageView) page.findViewById(R.id.storyImageView)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.storyArrowPageTurn)).getDrawable());
        assertEquals(Color.parseColor("#FFEEEEEE"), ((ColorDrawable) page.findViewById(R.id.storyLinearLayout).getBackground()).getColor());
        assertTrue(((TextView) page.findViewById(R.id.storyTextView)).getText().toString().startsWith("Bobify"));

        story.beginFakeDrag();
        // A negative drag of a quarter width scrolls toward the next page, which the app takes as
        // the end of the story.
        story.fakeDragBy(-story.getWidth() / 4f);
        story.endFakeDrag();
        assertEquals(1, activity.getSharedPreferences("motchpref", 0).getInt("story_shown", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipeLayout).getVisibility());
        waitFor(() -> "ALL DONE!!".equals(((TextView) activity.findViewById(R.id.devTextView)).getText().toString()));

        // Once story_shown is stored, a new start leaves the story pager without an adapter.
        assertNull(((ViewPager) start().findViewById(R.id.storyPager)).getAdapter());
    }
}
