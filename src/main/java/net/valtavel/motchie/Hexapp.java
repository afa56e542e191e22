/*
 * Process-wide static state that other classes read: the app context, two decoded feedback bitmaps
 * and a separator string. onCreate stores the context, and setAppContext can overwrite it later.
 * The class also tells whether the device counts as a developer device and builds a developer name
 * from the admin ID.
 */
package net.valtavel.motchie;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Hexapp extends Application{

    private static Context context; //global variable for application

    public static Bitmap bitmapLove;
    public static Bitmap bitmapHate;

    public static String FILESEP = "<";


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }


    /**
     * True when the admin file exists, or when name equals one of two fixed strings; name is only
     * read when there is no admin file.
     */
    public static Boolean checkIfUserIsDev(String name) {

        if(Jutil.adminFileExists())
        {
            return true;
        }
        else
        {
            if(name.equals("Redmi_Pro@8398423"))    return true;
            else if(name.equals("Android_SDK_built_for_x86@2142430"))    return true;
            else                                    return false;
        }

    }

    public static String getConstDevName() {

        String rv = "";

        if(Jutil.adminFileExists())
        {
            String id = Jutil.getAdminID();
            // Only a non-empty ID shorter than 10 characters is used, with its last character cut
            // off: "abc7" gives model + DELIM_FN + "abc". In any other case the result is "".
            if(!id.equals("") && id.length()<10)
            {
                id = id.substring(0,id.length()-1);
                rv = Jutil.getPhoneModel() + Jutil.DELIM_FN + id;
            }
        }

        return rv;
    }

    public static void setAppContext(Context c) {
        context = c;

        if(context == null) {
            Jutil.log5("Hexapp","setAppContext called with context=null!!!");
        } else {
            Jutil.log1("Hexapp","setAppContext called and context is not null!");
        }
    }

    public static Context getAppContext() {

        if(context == null) Jutil.log5("Hexapp","getAppContext called with context=null!!!");

        return context;
    }


    /**
     * Needs context to be set first, through onCreate or setAppContext.
     * SwipyFragment.indicateState scales these bitmaps, so they must be decoded before it runs.
     */
    public static void setResponseBitmaps(int curScreenWidth)
    {
        bitmapLove = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbs_up);
        bitmapHate = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbs_down);
    }

}
