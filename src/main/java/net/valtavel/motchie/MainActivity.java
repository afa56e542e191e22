/*
 * MainActivity runs a swipe-to-rate image stream. Server-fetched bitmaps are buffered in four
 * parallel lists and shown through a pager of 10000 prebuilt fragments that starts in the middle.
 * Swiping to the previous slot counts as a like and swiping to the next as a dislike. Each rating
 * is sent as a NetworkTask whose response calls giveMore, which fetches images until
 * TOTAL_IMG_TO_CACHE are buffered from the current position on and only then enables the pager. A
 * space dialog filled by requestSpaces picks where images come from and empties the buffer, while
 * a gallery grid, a single saved-image view with delete and share, and SharedPreferences counters
 * complete the screen.
 */
package net.valtavel.motchie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all screen state in fields shared by the pager listener, the network callbacks and the
 * dialog, so these must run on the same thread in the order their callbacks arrive.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Name of the private SharedPreferences file that every dbread, dbwrite, dbreadarr, prefGet
     * and prefPut call opens.
     */
    private final String SH_PREF = "motchpref";
    private final String LOGTAG = "MainLog";

    private ImageView buttonSwipes;
    private ImageView buttonChooseSpace;
    private ImageView buttonLove;
    private ImageView buttonGallery;

    private ImageView buttonDelete;

    private DefunctViewPager swipyPager;
    private final ArrayList<SwipyFragment> pseudoEntryList = new ArrayList<>();

    TextView devTextView;

    TextView storyTextView;

    private GridView galleryImageGridView;
    private GalleryImageAdapter galleryImageAdapter;
    private ImageView buttonShare;
    private LinearLayout spaceUpper;
    private LinearLayout spaceLower;
    private LinearLayout galleryLayout;

    /**
     * giveMore keeps fetching until cachedBitmapList.size() minus cachedBitmapListCurrentPosition
     * reaches this value, and the pager is enabled only at that point.
     */
    final private int TOTAL_IMG_TO_CACHE = 3;
    final private int NMB_IMG_IN_CACHE_OK_TO_SWIPE = 1;
    /**
     * The four cached lists are parallel: index i in each describes the same fetched image.
     * giveMore appends to all four together and clearImageBuffer empties all four. Bitmaps already
     * swiped past are set to null rather than removed, so indices stay aligned.
     */
    final ArrayList<Bitmap> cachedBitmapList = new ArrayList<>();
    final ArrayList<String> cachedImgCodesList = new ArrayList<>();
    final ArrayList<String> cachedSpaceList = new ArrayList<>();
    final ArrayList<Boolean> cachedIsSuggestedBoolList = new ArrayList<>();
    /**
     * Index into the cached lists of the image now on screen. It grows by one per swipe, so size
     * minus this value is the number of buffered images not yet swiped away, the current one
     * included.
     */
    private int cachedBitmapListCurrentPosition = 0;
    private SpaceDialogClass spaceDialog;

    /**
     * Holds the file name of the image opened from the gallery. While it is empty the delete
     * button does nothing.
     */
    String lastBitmapInGallerySelected = "";

    private int nmbRatedPositively = 0;
    private int nmbRatedNegatively = 0;

    /**
     * The pager has TOTAL_SLOTS fragments and starts at slot 5000, which leaves roughly 5000
     * swipes in either direction before reaching an end.
     */
    private final int TOTAL_SLOTS = 10000;
    private int currentSlot = TOTAL_SLOTS / 2;

    private Jutil.AllDisplayMetrics ADM;

    private ImageView likedImageView;


    private String current_space = "default";
    /**
     * Set right after a page change so that scroll offsets still reported for the old gesture do
     * not draw an indicator on the new page. It is cleared once an offset below 0.1 is seen.
     */
    private Boolean forbidStateIndicatorOnNewPage = false;

    /**
     * When true, network action names get a "DDV_" prefix in giveMore and the rating methods.
     */
    private Boolean isDev = false;
    Boolean USE_FORCESTORYEVERYTIME = false;
    /**
     * While showStory is true, the story text fades over this many swipes. When the fade ends,
     * "story_shown" is stored and showStory is cleared.
     */
    private int maxSwipesStory = 15;
    private int nmbSwipes = 0;
    Boolean showStory = false;

    /**
     * User identity sent with every NetworkTask: phone model, Jutil.DELIM_FN, then the stored
     * random user id. For a dev user it may be replaced by Hexapp's constant dev name.
     */
    public String FULLPHONEUSER;

    /**
     * View-state codes compared by setViewState and onBackPressed.
     */
    int SVS_SWIPE = 11;
    private int SVS_GALLERY = 12;
    private int SVS_LIKEDIMAGE = 13;
    private int SVS_STORY = 14;

    private int curViewState = SVS_SWIPE;

    private String storyTxt = "Welcome to the endless stream of paintings. They are all created by machine intelligence." +
            " The machine feeds on the input from you and all other users and constantly improves!" +
            " " +
            "You can help it by swiping left and right to teach what is good." +
            " " +
            "Enjoy the paintings and share them!";


    /**
     * The steps run in a required order. The user id and rating counters are read first,
     * FULLPHONEUSER is built before any network task, and display metrics are taken before any
     * size is derived from them. The pager exists before initButtons and startStory use it, and
     * requestSpaces runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // here we read the latest values from the local android sharedPref database
        if (dbread("USERID") == -1) {
            // dbread returns -1 for a missing key, so only the first launch stores a random id.
            // Later launches reuse it.
            dbwrite("USERID", Jutil.randint(10000000));
        }

        String thisPhoneUser = Jutil.int2str(dbread("USERID"));

        // -1 here means the counter was never stored, so it starts from zero.
        nmbRatedPositively = dbread("ratedPositively");
        if (nmbRatedPositively == -1) nmbRatedPositively = 0;

        nmbRatedNegatively = dbread("ratedNegatively");
        if (nmbRatedNegatively == -1) nmbRatedNegatively = 0;

        devTextView = findViewById(R.id.devTextView);

        FULLPHONEUSER = Jutil.getPhoneModel() + Jutil.DELIM_FN + thisPhoneUser;

        isDev = Hexapp.checkIfUserIsDev(FULLPHONEUSER);
        if (isDev == true) {
            String tempDevName = Hexapp.getConstDevName();
            // The dev name replaces the user identity only when Hexapp returns a non-empty name.
            if (tempDevName.equals("") == false) FULLPHONEUSER = tempDevName;
            log3("Username is " + FULLPHONEUSER);
        }

        log3("FULLPHONEUSER = " + FULLPHONEUSER);


        // This resets the flag after the dev check, so the "DDV_" prefix is not applied to
        // actions, while any replaced FULLPHONEUSER stays in effect.
        isDev = false; // dont change anything here!


        ADM = Jutil.getDisplayMetrics(this);
        Hexapp.setAppContext(getApplicationContext());
        // Hexapp receives the screen width in pixels, the same size used for the square pager
        // below.
        Hexapp.setResponseBitmaps(Jutil.round(ADM.widthPixels));

        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#000000"));

        // Both branches pass enabled(false). The non-emulator branch also sets CrashActivity as
        // the error screen and BegaCrashListener for crash events.
        if (Jutil.isEmulator() == false) {
            CaocConfig.Builder.create()
                    .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
                    .enabled(false)
                    .showErrorDetails(false)
                    .showRestartButton(false)
                    .logErrorOnRestart(false)
                    .trackActivities(true)
                    .minTimeBetweenCrashesMs(2000)
                    .errorActivity(CrashActivity.class)
                    .eventListener(new BegaCrashListener())
                    .apply();
        } else {
            CaocConfig.Builder.create()
                    .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
                    .enabled(false)
                    .apply();

        }


        likedImageView = findViewById(R.id.likedImageView);
        galleryLayout = findViewById(R.id.galleryLayout);
        galleryImageGridView = findViewById(R.id.galleryGridView);
        storyTextView = findViewById(R.id.storyTextView);

        // initiate pseudoEntry list
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            // One fragment is built per slot up front. The adapter is given this same list, so
            // setBitmap calls on pseudoEntryList entries reach the fragments the pager shows.
            pseudoEntryList.add(SwipyFragment.newInstance());
        }

        swipyPageAdapter = new SwipyPageAdapter(getSupportFragmentManager(), pseudoEntryList);
        swipyPager = findViewById(R.id.swipePager);
        // With this off, the pager's own saved state is not included when the activity's view
        // hierarchy is saved or restored.
        swipyPager.setSaveFromParentEnabled(false);

        swipyPager.setAdapter(swipyPageAdapter);

        // The pager starts at the middle slot and stays disabled until giveMore has filled the
        // buffer.
        swipyPager.setCurrentItem(currentSlot);
        swipyPager.setEnabled(false);
        // The pager is a square whose side is the screen width.
        swipyPager.setLayoutParams(new LinearLayout.LayoutParams(Jutil.round(ADM.widthPixels), Jutil.round(ADM.widthPixels), 1));

        // SPACE layout stuff
        spaceUpper = findViewById(R.id.spaceUpper);
        // The height left over after the square pager is split evenly between the upper and lower
        // bands, e.g. a 1080x1920 screen gives (1920-1080)/2 = 420 px each.
        int spaceHeight = Jutil.round((ADM.heightPixels - ADM.widthPixels) / 2);
        spaceUpper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight, 1));
        spaceLower = findViewById(R.id.spaceLower);
        spaceLower.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight, 1));

        swipyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                // ViewPager reports the page left of the viewport. Dragging toward the next slot
                // gives position == currentSlot with an offset rising from 0. Dragging toward the
                // previous slot gives position == currentSlot-1 with an offset falling from 1, so
                // it is inverted to the distance moved. For example, pulling back 30% reports 0.7,
                // which becomes 0.3 with dileft true.
                boolean dileft; // left or right
                if (position == currentSlot) {
                    dileft = false;
                } else {
                    dileft = true;
                    positionOffset = 1 - positionOffset;
                }

                if (positionOffset < 0.1) {
                    forbidStateIndicatorOnNewPage = false;
                }

                // The current fragment shows the swipe indicator only past 10% travel and only
                // after the forbid flag has been cleared. Otherwise it is told zero so the
                // indicator is hidden.
                if ((forbidStateIndicatorOnNewPage == false) && (positionOffset > 0.1))
                    pseudoEntryList.get(currentSlot).indicateState(dileft, positionOffset);
                else pseudoEntryList.get(currentSlot).indicateState(dileft, 0);


            }

            @Override
            public void onPageSelected(int position) {

                // The image just swiped away has its bitmap released, but the slot stays in the
                // list so the four lists keep matching indices. The position then moves on to the
                // image now shown.
                cachedBitmapList.set(cachedBitmapListCurrentPosition, null); // freeing space in ram
                cachedBitmapListCurrentPosition++;

                // Swiping stays off until a rating response reaches giveMore and the buffer is
                // full again.
                swipyPager.setEnabled(false);
                forbidStateIndicatorOnNewPage = true;

                // A move of exactly one slot back is a like, and any other change of slot is a
                // dislike. like and disLike run after the position increment, so they rate index
                // position-1, the image just left.
                if ((currentSlot - position) == 1) { // moved to the previous page means like
                    like();
                    nmbRatedPositively++;
                    dbwrite("ratedPositively", nmbRatedPositively);
                } else { // moved to the next page means disLike
                    disLike();
                    nmbRatedNegatively++;
                    dbwrite("ratedNegatively", nmbRatedNegatively);
                }

                nmbSwipes++;
                currentSlot = position;

                // The new current slot already holds this image, because it was set as a neighbour
                // on the previous swipe or by giveMore. The index after it goes into both
                // neighbours, since the next swipe may go either way. For example, after the first
                // swipe the position is 1, and slots currentSlot±1 get image 2.
                int bitmapIndex = cachedBitmapListCurrentPosition + 1; // surely to be one image ahead of swiping

                // Neighbours are updated only when that image is already buffered. Otherwise they
                // keep their earlier content.
                if (cachedBitmapList.size() > bitmapIndex) {

                    pseudoEntryList.get(currentSlot - 1).setBitmap(cachedBitmapList.get(bitmapIndex), cachedImgCodesList.get(bitmapIndex)); // assign newest bitmap to both in line views
                    pseudoEntryList.get(currentSlot + 1).setBitmap(cachedBitmapList.get(bitmapIndex), cachedImgCodesList.get(bitmapIndex));
                }


                if (showStory) {
                    // Brightness is 255 times one minus Jutil.getFract(nmbSwipes, 0,
                    // maxSwipesStory), applied equally to red, green and blue. Once it rounds
                    // below 1, the story counts as shown and the fade stops.
                    int i255 = Jutil.round(255 * (1 - Jutil.getFract(nmbSwipes, 0, maxSwipesStory)));
                    storyTextView.setTextColor(Color.rgb(i255, i255, i255));
                    storyTextView.invalidate();
                    if (i255 < 1) {
                        dbwrite("story_shown", 1);
                        showStory = false;
                    }
                }

                // A suggested image overrides the story text with a fixed message and ends the
                // fade. For other images, white text is restored unless the fade is still running.
                if (cachedIsSuggestedBoolList.get(cachedBitmapListCurrentPosition)) {
                    storyTextView.setText("Based on your ratings robot made this image for you!!");
                    storyTextView.setTextColor(Color.parseColor("green"));
                    showStory = false;
                } else if (showStory == false) {
                    storyTextView.setTextColor(Color.WHITE);
                }

                // The "left" count is TOTAL_IMG_TO_CACHE minus the unswiped images, e.g. size 4 at
                // position 2 gives 3-4+2 = 1 left. The text is blanked once at least three images
                // are unswiped.
                String imagesInBufferText = " ...caching... " + ((TOTAL_IMG_TO_CACHE - cachedBitmapList.size()) + cachedBitmapListCurrentPosition) + " left";

                if (cachedBitmapList.size() - cachedBitmapListCurrentPosition >= TOTAL_IMG_TO_CACHE) {
                    imagesInBufferText = "";
                }

                devTextView.setText(imagesInBufferText);

                log3("Pager position changed and = " + position);


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initButtons();

        devTextView.setVisibility(View.VISIBLE);

        String spaceText = "space: " + current_space + " \n";

        storyTextView.setText(spaceText);

        // The story pager is set up on first launch, when "story_shown" is missing, or on every
        // launch when forced.
        if ((dbread("story_shown") == -1) || USE_FORCESTORYEVERYTIME) startStory();

        // The space dialog opened from this response is what starts the first giveMore, unless the
        // story path starts it.
        requestSpaces();

    }


    /**
     * Back only steps from the gallery to swiping and from a saved image to the gallery. In the
     * swipe state it does nothing, since super is not called.
     */
    @Override
    public void onBackPressed() {
        if (curViewState == SVS_GALLERY) {
            setViewState(SVS_SWIPE);
        } else if (curViewState == SVS_LIKEDIMAGE) {
            setViewState(SVS_GALLERY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        log2("activity onDestroy called");
        super.onDestroy();
    }

    /**
     * The key is obj, Jutil.DELIM_METADATA, then att, which matches dbread(att, obj). apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private void dbwrite(String att, String obj, int value) {

        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(obj + Jutil.DELIM_METADATA + att, value);
        editor.apply();

    }

    private void dbwrite(String att, int value) {

        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(att, value);
        editor.apply();

    }

    /**
     * Each value is followed by the delimiter, trailing one included, e.g. [3, 7] gives "3", D,
     * "7", D. String.split drops the trailing empty piece, so dbreadarr gets back ["3", "7"].
     */
    private void dbwrite(String attribute, ArrayList<Integer> dataValues) {

        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String dataString = "";
        for (int val : dataValues) {
            dataString = dataString + Jutil.int2str(val) + Jutil.DELIM_METADATA;
        }
        editor.putString(attribute, dataString);
        editor.apply();

    }


    /**
     * Returns -1 for a missing key. Callers treat -1 as "never stored", so a stored -1 cannot be
     * told apart from a missing one.
     */
    private int dbread(String att) {

        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        int value = settings.getInt(att, -1);

        return value;
    }

    /**
     * A missing key, or an empty stored list, returns an empty list.
     */
    private ArrayList<Integer> dbreadarr(String att) {

        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        final String defDataString = "-1";
        String[] dataStringArray = settings.getString(att, defDataString).split(Jutil.DELIM_METADATA);

        ArrayList<Integer> result = new ArrayList<>();

        // The contains check stops the "-1" default from being parsed as one element. An empty
        // stored string splits to a single empty piece, which the length check rejects.
        if (settings.contains(att) && dataStringArray[0].length() > 0) {
            for (String dataStringElement : dataStringArray) {
                result.add(Jutil.str2int(dataStringElement));
            }
        }
        return result;
    }

    /**
     * Reads the composite key written by dbwrite(att, obj, value), with -1 when absent.
     */
    private int dbread(String att, String obj) {

        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        int value = settings.getInt(obj + Jutil.DELIM_METADATA + att, -1);

        return value;
    }

    private SwipyPageAdapter swipyPageAdapter;


    /**
     * Sends "get_spaces" with an empty payload and splits the response on Jutil.DELIM_METADATA
     * into one record per space. Each call builds a new dialog that replaces spaceDialog, which
     * giveMore later reads when the space is "random".
     */
    private void requestSpaces() {

        // Captured because inside the anonymous listener "this" refers to the listener, not the
        // activity.
        final Activity activity = this;
        String actionName = "get_spaces";

        NetworkTask nt = new NetworkTask(actionName, "", FULLPHONEUSER, new VolleyListener() {
            @Override
            public void onResponse(String serverTxt, String stat, Boolean isSug, Bitmap bitmap) {

                log2(actionName + " returned:" + serverTxt);

                String[] temp_list = serverTxt.split(Jutil.DELIM_METADATA);

                spaceDialog = new SpaceDialogClass(activity, temp_list);
                spaceDialog.show();

            }
        });
        nt.execute();
    }

    private void initButtons() {

        // Button side is 30% of a band's height, e.g. 420 px bands give 126 px.
        int localButWidth = Jutil.round(Jutil.round((ADM.heightPixels - ADM.widthPixels) / 2) * 0.3f);

        Bitmap bitemp;

        // Each button follows the same steps: decode its drawable, scale it to a square of the
        // button side, and set alpha 130 out of 255 so it is drawn partly transparent.
        bitemp = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.logo_robot);
        bitemp = Bitmap.createScaledBitmap(bitemp, localButWidth, localButWidth, true);
        buttonChooseSpace = findViewById(R.id.buttonChooseSpace);
        buttonChooseSpace.setImageBitmap(bitemp);
        buttonChooseSpace.setAlpha(130);
        buttonChooseSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSpaces();
            }
        });

        bitemp = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_share);
        bitemp = Bitmap.createScaledBitmap(bitemp, localButWidth, localButWidth, true);
        buttonShare = findViewById(R.id.buttonShare);
        buttonShare.setImageBitmap(bitemp);
        buttonShare.setAlpha(130);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharingIsCaring();
            }
        });


        bitemp = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_love);
        bitemp = Bitmap.createScaledBitmap(bitemp, localButWidth, localButWidth, true);
        buttonLove = findViewById(R.id.buttonLove);
        buttonLove.setImageBitmap(bitemp);
        buttonLove.setAlpha(130);
        buttonLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs the pager enabled, meaning the buffer is full and no swipe is being
                // processed, and the current image must be buffered. The bitmap is saved under
                // "saved" with its image code as the name, then rated by superLike.
                if ((swipyPager.isEnabled()) && (cachedBitmapList.size() > cachedBitmapListCurrentPosition)) {
                    Jutil.saveBitmap(cachedBitmapList.get(cachedBitmapListCurrentPosition), "saved", cachedImgCodesList.get(cachedBitmapListCurrentPosition));
                    superLike();
                    Jutil.toast("Image liked!");
                }
            }
        });

        bitemp = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_gallery);
        bitemp = Bitmap.createScaledBitmap(bitemp, localButWidth, localButWidth, true);
        buttonGallery = findViewById(R.id.buttonGallery);
        buttonGallery.setImageBitmap(bitemp);
        buttonGallery.setAlpha(130);
        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only while swiping is enabled.
                if (swipyPager.isEnabled()) showGallery();
            }
        });


        bitemp = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_delete);
        bitemp = Bitmap.createScaledBitmap(bitemp, localButWidth, localButWidth, true);
        buttonDelete = findViewById(R.id.buttonDelete);
        buttonDelete.setImageBitmap(bitemp);
        buttonDelete.setAlpha(130);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs an image opened from the gallery. Both dialog answers return to
                // the swipe view.
                if (lastBitmapInGallerySelected.equals("") == false) {

                    Jutil.dialog(getLocalContext(),
                            false,
                            "Are you sure to delete this image from the gallery?",
                            "",
                            "Yes",
                            "No",
                            new DialogListenerP() {
                                @Override
                                public void choiceA(String msg) {
                                    log3("deleting " + lastBitmapInGallerySelected);
                                    Jutil.deleteBitmap("saved", lastBitmapInGallerySelected);
                                    Jutil.toast("deleted!");
                                    setViewState(SVS_SWIPE);
                                }
                            },
                            new DialogListenerP() {
                                @Override
                                public void choiceA(String msg) {
                                    setViewState(SVS_SWIPE);
                                }
                            });

                }
            }
        });

        bitemp = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_swipes);
        bitemp = Bitmap.createScaledBitmap(bitemp, localButWidth, localButWidth, true);
        buttonSwipes = findViewById(R.id.buttonSwipes);
        buttonSwipes.setImageBitmap(bitemp);
        buttonSwipes.setAlpha(130);
        buttonSwipes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the swipe view from the saved-image view, where this button is shown.
                setViewState(SVS_SWIPE);
            }
        });
    }

    public void checkIfOnlineAgain() {
        // Polls again while offline. Once online it either refills the buffer, using the same
        // threshold as giveMore, or re-enables swiping.
        Jutil.timerRun(1000, () -> {

            if (Jutil.isNetworkAvailable()) {
                log3("checkIfOnlineAgain: internet is back!");

                if ((cachedBitmapList.size() - cachedBitmapListCurrentPosition) < TOTAL_IMG_TO_CACHE) giveMore();
                else {
                    log3("checkIfOnlineAgain: swipyPager.setEnabled(true);");
                    swipyPager.setEnabled(true);
                }

            } else {
                log3("checkIfOnlineAgain: internet DEAD!");
                // Each offline check arms another timer, so polling repeats with no limit until
                // the network returns.
                checkIfOnlineAgain();
            }
        });


    }

    /**
     * Resets the four lists and the position together so their indices stay aligned, and disables
     * swiping until giveMore refills the buffer. currentSlot and the fragments are left as they
     * are.
     */
    private void clearImageBuffer() {
        log2("Image buffer cleared!");
        cachedBitmapList.clear();
        cachedSpaceList.clear();
        cachedImgCodesList.clear();
        cachedIsSuggestedBoolList.clear();
        cachedBitmapListCurrentPosition = 0;
        swipyPager.setEnabled(false);
    }


    public void sharingIsCaring() {


        Bitmap bitmapToShare = null;

        // In the swipe state the current buffered image is shared. In the saved-image state the
        // bitmap comes from likedImageView, which Glide fills as a bitmap. The gallery state
        // shares nothing.
        if ((curViewState == SVS_SWIPE) && (swipyPager.isEnabled()) && (cachedBitmapList.size() > cachedBitmapListCurrentPosition)) {
            bitmapToShare = cachedBitmapList.get(cachedBitmapListCurrentPosition);

        } else if (curViewState == SVS_LIKEDIMAGE) {
            Drawable drawable = likedImageView.getDrawable();
            bitmapToShare = ((BitmapDrawable) drawable).getBitmap();
        }


        if (bitmapToShare != null) {

            try {
                // The bitmap is written as JPEG at quality 80 to cache/images/image.jpg. If
                // writing fails, the stack trace is printed and the share still goes ahead with
                // whatever file is at that path.
                File cachePath = new File(getCacheDir(), "images");
                cachePath.mkdirs(); // don't forget to make the directory
                FileOutputStream stream = new FileOutputStream(cachePath + "/image.jpg"); // overwrites this image every time
                bitmapToShare.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File imagePath = new File(getCacheDir(), "images");
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under a path configured for it, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(this, "net.valtavel.motchie.fileprovider", new File(imagePath, "image.jpg"));
            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                // The MIME type is taken from the content resolver for the provider URI.
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "share your image!"));
            }
        }
    }

    public void showGallery() {

        setViewState(SVS_GALLERY);

        // A new adapter is made on each visit so the grid reads the current contents of the
        // "saved" folder.
        galleryImageAdapter = new GalleryImageAdapter(this);

        galleryImageGridView.setAdapter(galleryImageAdapter);

        galleryImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                setViewState(SVS_LIKEDIMAGE);
                List<File> listOfFiles = Jutil.getListFiles("saved");

                // The clicked grid index is looked up in a fresh listing. This relies on
                // getListFiles returning files in the same order the adapter used.
                File file = listOfFiles.get(i);

                lastBitmapInGallerySelected = file.getName();
                // Both Glide caches are skipped, so the image is decoded from the file as it is
                // now.
                Glide.with(getLocalContext()).load(file).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(likedImageView);

            }
        });
    }

    /**
     * Fetches one image. While fewer than TOTAL_IMG_TO_CACHE images are buffered, it calls
     * itself again, and it only enables swiping once the buffer is full. With no network it
     * disables swiping and hands over to checkIfOnlineAgain.
     */
    public void giveMore() {

        if (Jutil.isNetworkAvailable() == false) {
            Jutil.toast("no internet connection!");
            swipyPager.setEnabled(false);
            checkIfOnlineAgain();
        } else {

            String actionName = "giveMeMore_v2";
            // Dev users call the "DDV_" variant of the action.
            if (isDev == true) actionName = "DDV_" + actionName;

            String chosenSpace = current_space;
            if (current_space.equals("random")) {
                // The +1 skips index 0, which the dialog fills with "random" itself. spaceDialog
                // must already exist, which holds once a "get_spaces" response has arrived.
                int randomIndex = Jutil.randint(spaceDialog.spaceArrayList.size() - 1) + 1;
                chosenSpace = spaceDialog.spaceArrayList.get(randomIndex);
            }
            // A final copy for the callback. It is stored per image so that ratings in random mode
            // go to the space the image came from.
            String spaceToSend = chosenSpace;


            NetworkTask nt = new NetworkTask(actionName, chosenSpace, FULLPHONEUSER, new VolleyListener() {
                @Override
                public void onResponse(String imgCode, String dataText, Boolean isSuggested, Bitmap bitmap) {


                    // A null bitmap either means the server reported "ALL DONE!", which reopens
                    // the space picker, or a failed fetch, which is retried at once.
                    if (bitmap == null) {
                        if (imgCode.equals("ALL DONE!")) {
                            requestSpaces();
                            devTextView.setText("ALL DONE!!");
                        } else {
                            giveMore();
                            elog("giveMore bitmap is null! " + imgCode);
                        }

                    } else {
                        log3("giveMore: adding bitmap to queue... and the code is " + imgCode);
                        cachedBitmapList.add(bitmap);
                        cachedImgCodesList.add(imgCode);
                        cachedIsSuggestedBoolList.add(isSuggested);
                        cachedSpaceList.add(spaceToSend);

                        // The first buffered image goes to the current slot and the second to both
                        // neighbours. Later images are placed by onPageSelected.
                        if (cachedBitmapList.size() == 1) {
                            pseudoEntryList.get(currentSlot).setBitmap(bitmap, imgCode);
                        }
                        if (cachedBitmapList.size() == 2) {

                            pseudoEntryList.get(currentSlot - 1).setBitmap(bitmap, imgCode);
                            pseudoEntryList.get(currentSlot + 1).setBitmap(bitmap, imgCode);
                        }


                        // The method calls itself until three unswiped images are buffered, e.g.
                        // from position 0 it fetches images 0, 1 and 2, then enables the pager. It
                        // fetches one image before checking, so each rating response adds at least
                        // one image. After a swipe to position 1 with size 3, one more fetch
                        // brings the count back to 3.
                        if ((cachedBitmapList.size() - cachedBitmapListCurrentPosition) < TOTAL_IMG_TO_CACHE)
                            giveMore();
                        else {
                            swipyPager.setEnabled(true);
                            log3("giveMore: swipyPager.setEnabled(true) cachedBitmapList.size(): " + Jutil.int2str(cachedBitmapList.size()) + " cachedBitmapListCurrentPosition " + Jutil.int2str(cachedBitmapListCurrentPosition));
                        }

                        String imagesInBufferText = " ...caching... " + ((TOTAL_IMG_TO_CACHE - cachedBitmapList.size()) + cachedBitmapListCurrentPosition) + " left";

                        if (cachedBitmapList.size() - cachedBitmapListCurrentPosition >= TOTAL_IMG_TO_CACHE) {
                            imagesInBufferText = "";
                        }

                        devTextView.setText(imagesInBufferText);

                        // dataText needs at least two fields separated by Jutil.DELIM_METADATA,
                        // the remaining and covered counts. Fewer would make counts[1] throw.
                        String[] counts = dataText.split(Jutil.DELIM_METADATA);

                        String spaceText = "space: " + current_space + " \n";
                        spaceText = spaceText + "remaining: " + counts[0] + " covered: " + counts[1] + "\n";
                        storyTextView.setText(spaceText);


                    }
                }
            });
            nt.execute();
        }
    }

    public void superLike() {


        // prevPos is the image on screen, the one the love button has just saved.
        int prevPos = cachedBitmapListCurrentPosition;

        // Images with an empty code are not rated. The payload is space, delimiter, the score "5",
        // delimiter, image code. The response triggers giveMore.
        if (cachedImgCodesList.get(prevPos).equals("") == false) {

            String chosenSpace = current_space;
            if (current_space.equals("random")) chosenSpace = cachedSpaceList.get(prevPos);

            String spaceCodeData = chosenSpace + Jutil.DELIM_METADATA + "5" + Jutil.DELIM_METADATA + cachedImgCodesList.get(prevPos);

            String actionName = "rate_v2";
            if (isDev == true) actionName = "DDV_" + actionName;


            NetworkTask nt = new NetworkTask(actionName, spaceCodeData, FULLPHONEUSER, new VolleyListener() {
                @Override
                public void onResponse(String imgCode, String stat, Boolean result, Bitmap bitmap) {
                    giveMore();
                }
            });
            nt.execute();
        }
    }

    public void like() {

        // onPageSelected has already advanced the position, so position-1 is the image just swiped
        // away.
        int prevPos = cachedBitmapListCurrentPosition - 1;

        if (cachedImgCodesList.get(prevPos).equals("") == false) {

            String chosenSpace = current_space;
            if (current_space.equals("random")) chosenSpace = cachedSpaceList.get(prevPos);

            // Same payload layout as superLike, with score "2". In random mode the space recorded
            // for that image is used.
            String spaceCodeData = chosenSpace + Jutil.DELIM_METADATA + "2" + Jutil.DELIM_METADATA + cachedImgCodesList.get(prevPos);

            String actionName = "rate_v2";
            if (isDev == true) actionName = "DDV_" + actionName;


            NetworkTask nt = new NetworkTask(actionName, spaceCodeData, FULLPHONEUSER, new VolleyListener() {
                @Override
                public void onResponse(String imgCode, String stat, Boolean result, Bitmap bitmap) {
                    giveMore();
                }
            });
            nt.execute();
        }
    }

    public void disLike() {

        // Same index rule as like: position-1 is the image just swiped away.
        int prevPos = cachedBitmapListCurrentPosition - 1;

        if (cachedImgCodesList.get(prevPos).equals("") == false) {

            String chosenSpace = current_space;
            if (current_space.equals("random")) chosenSpace = cachedSpaceList.get(prevPos);

            // Same payload layout, with score "4".
            String spaceCodeData = chosenSpace + Jutil.DELIM_METADATA + "4" + Jutil.DELIM_METADATA + cachedImgCodesList.get(prevPos);

            String actionName = "rate_v2";
            if (isDev == true) actionName = "DDV_" + actionName;

            NetworkTask nt = new NetworkTask(actionName, spaceCodeData, FULLPHONEUSER, new VolleyListener() {
                @Override
                public void onResponse(String imgCode, String stat, Boolean result, Bitmap bitmap) {
                    giveMore();
                }
            });
            nt.execute();
        }
    }

    /**
     * Space picker dialog. onCreate builds two lists in the same order: spaceArrayList holds the
     * names sent to the server and spaceArrayStatList holds the displayed labels. Both start with
     * "random", so a list position maps straight to a name.
     */
    public class SpaceDialogClass extends Dialog implements android.view.View.OnClickListener {

        private Activity activity;
        private Dialog dialog;
        private ListView lv;
        private Button yes;
        String[] space_list;
        ArrayAdapter<String> spaceAdapter;
        List<String> spaceArrayList;
        List<String> spaceArrayStatList;


        public SpaceDialogClass(Activity mActivity, String[] arrOfSpaces) {
            super(mActivity);
            this.activity = mActivity;
            space_list = arrOfSpaces;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Back and outside touches do not close it. Only choosing an item or pressing btn_yes
            // does.
            setCancelable(false);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.space_dialog);

            yes = findViewById(R.id.btn_yes);

            lv = findViewById(R.id.listview);

            yes.setOnClickListener(this);

            spaceArrayList = new ArrayList<>();
            spaceArrayStatList = new ArrayList<>();

            spaceArrayList.add("random");
            spaceArrayStatList.add("random");

            if (space_list.length > 0) {

                for (String spaceRecord : space_list) {
                    // Each record is split on Jutil.DELIM_TRACK into a name and two counts.
                    String[] spaceArr = spaceRecord.split(Jutil.DELIM_TRACK);

                    // Percentage is first/(first+second)*100, e.g. counts 30 and 70 give 30.0.
                    float percentage = (Jutil.str2float(spaceArr[1]) / (Jutil.str2float(spaceArr[1]) + Jutil.str2float(spaceArr[2]))) * 100;
                    String percentageStr = Jutil.float2str(percentage);
                    // Keeps only the first three characters of the float2str text for the label,
                    // which needs at least three characters.
                    percentageStr = percentageStr.substring(0, 3);

                    // Spaces at essentially 100% are left out. "random" stays at index 0 even when
                    // all spaces are excluded.
                    if (percentage < 99.999) {
                        spaceArrayList.add(spaceArr[0]);
                        spaceArrayStatList.add(percentageStr + "%  " + spaceArr[0]);
                    }
                }

                spaceAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, spaceArrayStatList);

                lv.setAdapter(spaceAdapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        String selectedSpaceStr = spaceArrayList.get(position);

                        ulog("requesting space from space: " + selectedSpaceStr);

                        // The buffer is emptied before current_space changes. giveMore then
                        // refills it from the new space.
                        clearImageBuffer();

                        current_space = selectedSpaceStr;

                        String spaceText = "space: " + current_space + " \n";

                        storyTextView.setText(spaceText);

                        giveMore();
                        SpaceDialogClass.this.dismiss();


                    }

                });
            }

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_yes:
                    break;
            }
            // Any click on a registered view, btn_yes included, dismisses the dialog.
            dismiss();
        }

    }



    /**
     * Returns the prebuilt fragment at each slot from the shared list, so the count is
     * TOTAL_SLOTS.
     */
    private class SwipyPageAdapter extends RecursedFragmentStatePagerAdapter {
        public List<SwipyFragment> fragments;
        private FragmentManager fm;

        public SwipyPageAdapter(FragmentManager fm, List<SwipyFragment> fragments) {
            super(fm);
            this.fragments = fragments;
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

    }

    /**
     * Changes only the visibility of views. The gallery state leaves the button layouts as they
     * were, and SVS_STORY only shows the story text.
     */
    public void setViewState(int viewState) {


        curViewState = viewState;

        if (curViewState == SVS_SWIPE) {
            (findViewById(R.id.swipeLayout)).setVisibility(View.VISIBLE);
            swipyPager.setVisibility(View.VISIBLE);
            likedImageView.setVisibility(View.GONE);
            (findViewById(R.id.buttonSwipesLayout)).setVisibility(View.GONE);
            (findViewById(R.id.buttonDeleteLayout)).setVisibility(View.GONE);
            (findViewById(R.id.buttonLoveLayout)).setVisibility(View.VISIBLE);
            (findViewById(R.id.buttonGalleryLayout)).setVisibility(View.VISIBLE);
            galleryLayout.setVisibility(View.GONE);
        } else if (curViewState == SVS_GALLERY) {
            galleryLayout.setVisibility(View.VISIBLE);
            (findViewById(R.id.swipeLayout)).setVisibility(View.GONE);
            likedImageView.setVisibility(View.GONE);
        } else if (curViewState == SVS_LIKEDIMAGE) {
            galleryLayout.setVisibility(View.GONE);
            (findViewById(R.id.swipeLayout)).setVisibility(View.VISIBLE);
            swipyPager.setVisibility(View.GONE);
            likedImageView.setVisibility(View.VISIBLE);
            (findViewById(R.id.buttonSwipesLayout)).setVisibility(View.VISIBLE);
            (findViewById(R.id.buttonDeleteLayout)).setVisibility(View.VISIBLE);
            (findViewById(R.id.buttonGalleryLayout)).setVisibility(View.GONE);
            (findViewById(R.id.buttonLoveLayout)).setVisibility(View.GONE);
        } else if (curViewState == SVS_STORY) {
            storyTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fills storyPager with three story fragments. As soon as the first page starts to move, the
     * story is marked shown, the swipe view appears, fetching starts and the buttons are rebuilt.
     */
    public void startStory() {

        List<Fragment> fragments = getStoryFragments();
        StoryPageAdapter pagerAdapter = new StoryPageAdapter(getSupportFragmentManager(), fragments);
        ViewPager pager = findViewById(R.id.storyPager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pageIndex, float v, int i1) {
                // 0 is the first page of the ViewPager
                if (pageIndex == 0 && v > 0) {
                    dbwrite("story_shown", 1);
                    setViewState(SVS_SWIPE);
                    giveMore();
                    initButtons();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
            @Override
            public void onPageSelected(int i) {
            }
        });

    }

    /**
     * The three story pages are built with indexes 0, 1 and 2, passed as bytes.
     */
    private List<Fragment> getStoryFragments(){
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(StoryFragment.newInstance((byte) 0));
        fragmentList.add(StoryFragment.newInstance((byte) 1));
        fragmentList.add(StoryFragment.newInstance((byte) 2));
        return fragmentList;
    }

    /**
     * Plain adapter over a fixed list of fragments.
     */
    private class StoryPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public StoryPageAdapter(FragmentManager fragmentManager, List<Fragment> fragments){
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * Grid adapter over the files in "saved". getItem and getItemId are unused placeholders, and
     * the click handler in showGallery works from the position instead.
     */
    public class GalleryImageAdapter extends BaseAdapter {
        private Context mContext;

        public GalleryImageAdapter(Context c){
            this.mContext = c;
        }

        @Override
        public int getCount(){
            // The directory is listed again on each count and each cell, so the grid reflects the
            // files as they are when drawn.
            List<File> listOfFiles = Jutil.getListFiles("saved");
            log3("allog "+listOfFiles.size());
            return listOfFiles.size();
        }

        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position){return 0;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // A new ImageView is made for every cell, and convertView is not reused.
            ImageView imageView = new ImageView(this.mContext);
            // SET BACKGROUND COLOR AT CELL
            imageView.setBackgroundColor(Color.WHITE);

            List<File> listOfFiles = Jutil.getListFiles("saved");

            log3("fileis "+listOfFiles.get(position).getPath());

            File file = listOfFiles.get(position);

            // The thumbnail is loaded with both Glide caches skipped, the same way as the full
            // saved-image view.
            Glide.with(getLocalContext()).load(file).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return imageView;
        }
    }
    /**
     * Static, so it has no activity reference and gets its context from Hexapp.
     */
    private static class BegaCrashListener implements CustomActivityOnCrash.EventListener {
        @Override
        public void onLaunchErrorActivity() {
            String message = Jutil.getPhoneModel()+"Z\n Automatic crash report";
            try {
                // Writes the device model and a fixed line to the private file error.txt,
                // replacing earlier contents. A failed write is ignored.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(Hexapp.getAppContext().openFileOutput("error.txt", Context.MODE_PRIVATE));
                outputStreamWriter.write(message);
                outputStreamWriter.close();
            }
            catch (IOException e) {

            }

            // SystemClock.sleep blocks the calling thread for 1000 ms before logging.
            SystemClock.sleep(1000);
            Jutil.log3("Hexapp","here we break");
        }

        @Override
        public void onRestartAppFromErrorActivity() {
            Jutil.log3("MainActivity","onRestartAppFromErrorActivity");
        }

        @Override
        public void onCloseAppFromErrorActivity() {
            Jutil.log3("MainActivity","onCloseAppFromErrorActivity");
        }
    }

    /**
     * Same store and key style as dbwrite(att, value).
     */
    private void prefPut(String id, int value) {
        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(id, value);
        editor.apply();
    }

    /**
     * Same -1 default as dbread(att).
     */
    private int prefGet(String id) {
        SharedPreferences settings = getSharedPreferences(SH_PREF, MODE_PRIVATE);

        return settings.getInt(id, -1);
    }


    /**
     * Log helpers that pass LOGTAG to the matching Jutil level. elog uses log5 and alog uses log6.
     */
    private void log1(String msg) {
        Jutil.log1(LOGTAG, msg);
    }

    private void log2(String msg) {
        Jutil.log2(LOGTAG, msg);
    }

    final void log3(String msg) {
        Jutil.log3(LOGTAG, msg);
    }

    private void ulog(String msg) {
        Jutil.ulog(LOGTAG, msg);
    }

    private void elog(String msg) {
        Jutil.log5(LOGTAG, msg);
    }

    private void alog(String msg) {
        Jutil.log6(LOGTAG, msg);
    }

    /**
     * Used inside anonymous listeners, where "this" would refer to the listener rather than the
     * activity.
     */
    final Context getLocalContext() {
        return this;
    }
}
