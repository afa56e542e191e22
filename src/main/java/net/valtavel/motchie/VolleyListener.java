package net.valtavel.motchie;

import android.graphics.Bitmap;

/**
 * Callback that MainActivity hands to NetworkTask: the task calls execute, which hands the reply
 * on to onResponse.
 */
public abstract class VolleyListener implements Jutil.GeneralStringBitmapCommand {

    public abstract void onResponse(String text, String data, Boolean flag, Bitmap bitmap);

    @Override
    public void execute(String text, String data, Boolean flag, Bitmap bitmap) {
        onResponse(text, data, flag, bitmap);
    }
}
