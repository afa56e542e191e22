/*
 * Shows one swipeable image and, as a swipe goes on, blends it into a like or dislike overlay. A
 * bitmap given before the view exists is kept in currentBitmap and applied in onCreateView.
 * onDestroyView clears both the view's image and the stored bitmap. indicateState draws a new
 * ARGB_8888 bitmap on each call, in which the current image fades out while Hexapp's love or hate
 * bitmap, scaled to the same size, fades in.
 */
package net.valtavel.motchie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SwipyFragment extends Fragment {

    private final String LOGTAG = "Fragmentator";
    private Bitmap currentBitmap;
    private ImageView currentImageView;
    /**
     * Shared by both draws in indicateState; its alpha is set again before each draw.
     */
    Paint statePaint = new Paint();


    public static final SwipyFragment newInstance()
    {

        return new SwipyFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.swipe_fragment, container, false);

        currentImageView = view.findViewById(R.id.swipeImageView);
        if(currentBitmap != null) {
            currentImageView.setImageBitmap(currentBitmap);
        }

        log3("Creating view...");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        currentImageView.setImageDrawable(null);
        // A view created again starts empty until setBitmap is called again.
        currentBitmap = null;
        log3("Destroying view...");
    }

    public void setBitmap(Bitmap mapIn, String code) {

        currentBitmap = mapIn;

        if(currentBitmap == null) elog("setBitmap: bitmap = null");

        // Without a view the bitmap is only stored, and onCreateView shows it later.
        if(currentImageView != null) {

            log3("setting the bitmap, and code is " + code);
            currentImageView.setImageBitmap( currentBitmap );

        } else {
            log3("view is not ready");
        }

    }




    public void indicateState(Boolean likeIn, float progress) {


        if(currentImageView == null) {  elog("indicateState: currentImageView = null"); }
        if(currentBitmap == null) {     elog("indicateState: currentBitmap = null"); }

        if(currentImageView!= null && currentBitmap !=null)
        {
            // The canvas has the image's own size, so the overlay is scaled to match rather than
            // cropped.
            Bitmap bmp = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            // cross-fade the current image into the like/dislike overlay as progress grows
            progress = (float)Math.pow(progress,0.5);

            // The square root makes the fade start quickly. For progress 0.25 it becomes 0.5, so
            // each layer is drawn at 127.5 alpha before Jutil.floor. Progress 0 shows only the
            // image, and 1 shows only the overlay.
            statePaint.setAlpha( Jutil.floor((1-progress) * 255) );
            canvas.drawBitmap(currentBitmap, 0, 0, statePaint);



            Bitmap nudgeDraw;

            // Hexapp.setResponseBitmaps must have run first, or these source bitmaps are null.
            if(likeIn) nudgeDraw = Bitmap.createScaledBitmap(Hexapp.bitmapLove , currentBitmap.getWidth(), currentBitmap.getHeight() , true);
            else       nudgeDraw = Bitmap.createScaledBitmap(Hexapp.bitmapHate , currentBitmap.getWidth(), currentBitmap.getHeight() , true);

            statePaint.setAlpha( Jutil.floor((progress) * 255) );
            canvas.drawBitmap(nudgeDraw, 0, 0, statePaint);

            currentImageView.setImageBitmap( bmp);
        }

    }


    private void log1(String m) { Jutil.log1(LOGTAG,m); }
    private void log3(String m) { Jutil.log3(LOGTAG,m); }
    private void elog(String m) { Jutil.log5(LOGTAG,m); }

}
