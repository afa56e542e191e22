/*
 * One page of an intro story. Its stage byte is stored in the arguments bundle under TAG, so it
 * survives when the system recreates the fragment. Only stage 0 gets its images, colours and text
 * set in code; any other stage shows the story_fragment layout just as it is inflated.
 */
package net.valtavel.motchie;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class StoryFragment extends Fragment
{

    public static final String TAG = "STORY_STAGE";

    public static final StoryFragment newInstance(byte stage)
    {

        StoryFragment f = new StoryFragment();

        // The capacity of 1 fits the single stage entry.
        Bundle bundle = new Bundle(1);
        bundle.putByte(TAG, stage);

        f.setArguments(bundle);

        return f;
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // getArguments is only non-null when the fragment was built through newInstance or was
        // given arguments some other way.
        final byte index = getArguments().getByte(TAG);

        View view = inflater.inflate(R.layout.story_fragment, container, false);

        if(index == 0) // first story page
            {
            // Both colours are fully opaque: a light grey page background and black text.
            int bgcolor  = Color.parseColor("#FFEEEEEE");
            int txtcolor = Color.parseColor("#FF000000");

            ImageView storyMainView = view.findViewById(R.id.storyImageView);
            storyMainView.setImageBitmap( BitmapFactory.decodeResource(getResources(), R.drawable.button_heartactive) );

            View storyLinearLayout = view.findViewById(R.id.storyLinearLayout);
            storyLinearLayout.setBackgroundColor(bgcolor);


            TextView storyTextView = view.findViewById(R.id.storyTextView);
            storyTextView.setTextColor(txtcolor);


            ImageView arrowImgView1 = view.findViewById(R.id.storyArrowPageTurn);
            // The page-turn arrow uses the same heart drawable as the main image.
            arrowImgView1.setImageBitmap( BitmapFactory.decodeResource(getResources(), R.drawable.button_heartactive) );

            storyTextView.setText("Bobify is a next-gen painting app. Instead of drawing with colors, you draw with an artificial intelligence that is out of control...  (Swipe left to continue)");

        }


        return view;
    }


}
