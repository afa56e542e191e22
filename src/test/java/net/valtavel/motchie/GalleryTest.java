/*
 * Tests the gallery of saved images. openLovedImage loves the first fed image, opens the gallery
 * grid and taps the one saved item, leaving the full image on screen. The tests then go back,
 * delete or share from there. assertSwipeView drains the main looper and checks that the swipe
 * view is shown and the gallery hidden.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery of saved images, delete and share. */
public class GalleryTest extends StandInTest {

    /** Loves the first image, then opens it from the gallery. */
    private MainActivity openLovedImage() throws Exception {
        space("meadows", "a.png", "b.png", "c.png", "d.png");
        MainActivity activity = start();
        feed(activity, "meadows");
        activity.findViewById(R.id.buttonLove).performClick();
        // Love makes the cache grow to all four images. Waiting for that keeps later steps from
        // racing the fetch.
        waitFor(() -> activity.cachedBitmapList.size() == 4);

        activity.findViewById(R.id.buttonGallery).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeLayout).getVisibility());
        GridView grid = activity.findViewById(R.id.galleryGridView);
        // Only a.png was loved, so the grid holds one item.
        assertEquals(1, grid.getAdapter().getCount());

        // The item view comes from the adapter itself. The drawable is set later, so the test
        // polls for it.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ImageView liked = activity.findViewById(R.id.likedImageView);
        waitFor(() -> liked.getDrawable() != null);
        assertEquals(View.VISIBLE, liked.getVisibility());
        return activity;
    }

    private static void assertSwipeView(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipePager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.galleryLayout).getVisibility());
    }

    @Test
    public void galleryShowsTheSavedImageAndLeadsBack() throws Exception {
        MainActivity activity = openLovedImage();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryLayout).getVisibility());
        // The first back leaves the image for the grid; the second leaves the gallery for the
        // swipe view.
        activity.onBackPressed();
        assertSwipeView(activity);

        ((GridView) activity.findViewById(R.id.galleryGridView)).performItemClick(null, 0, 0);
        // The item click just before reopens the image with a null view. The Swipes button must
        // still lead to the swipe view.
        activity.findViewById(R.id.buttonSwipes).performClick();
        assertSwipeView(activity);
    }

    @Test
    public void deleteAsksAndDeletesOnlyOnYes() throws Exception {
        MainActivity activity = openLovedImage();
        File saved = new File(activity.getFilesDir(), "saved/a.png");

        activity.findViewById(R.id.buttonDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to delete this image from the gallery?", shadowOf(ask).getTitle().toString());
        // No keeps the file but still returns to the swipe view.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(saved.exists());
        assertSwipeView(activity);

        activity.findViewById(R.id.buttonGallery).performClick();
        GridView grid = activity.findViewById(R.id.galleryGridView);
        grid.performItemClick(null, 0, 0);
        activity.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSwipeView(activity);
        // Yes deletes saved/a.png and confirms with a toast.
        assertFalse(saved.exists());
        assertEquals("deleted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDoesNothingBeforeAnImageIsPicked() throws Exception {
        space("meadows", "a.png");
        MainActivity activity = start();
        activity.findViewById(R.id.buttonDelete).performClick();
        // With no image picked, the button shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareSendsTheImageThroughTheFileProvider() throws Exception {
        MainActivity activity = openLovedImage();
        activity.findViewById(R.id.buttonShare).performClick();
        assertShared(activity);

        activity.findViewById(R.id.buttonSwipes).performClick();
        activity.findViewById(R.id.buttonShare).performClick();
        // Share works both on the gallery image and on the swipe view.
        assertShared(activity);
    }

    private static void assertShared(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser that wraps a SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.valtavel.motchie.fileprovider", uri.getAuthority());
        // The stream comes from the app's FileProvider authority. A non-empty image.jpg must exist
        // under images in the cache folder.
        assertTrue(new File(activity.getCacheDir(), "images/image.jpg").length() > 0);
    }
}
