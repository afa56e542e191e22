package net.valtavel.motchie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Shared helpers: delimiters of the server protocol, logging, number conversions, files in the
 * app's storage, network state and small UI calls.
 */
public class Jutil {

    /** Joins the phone model and the user id. */
    public static final String DELIM_FN = "@";
    /** Joins fields of a request or reply, and records of the space list. */
    public static final String DELIM_METADATA = "~";
    /** Joins the fields of one space record. */
    public static final String DELIM_TRACK = ";";

    private static final String ADMIN_FILE = "admin.txt";
    private static final Random random = new Random();

    public interface GeneralStringBitmapCommand {
        void execute(String text, String data, Boolean flag, Bitmap bitmap);
    }

    public interface GeneralCommand {
        void execute();
    }

    /** The display's size, in pixels, as the callers size their views with it. */
    public static class AllDisplayMetrics {
        public float widthPixels;
        public float heightPixels;
    }

    public static AllDisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        AllDisplayMetrics adm = new AllDisplayMetrics();
        adm.widthPixels = dm.widthPixels;
        adm.heightPixels = dm.heightPixels;
        return adm;
    }

    // log levels: log1 verbose, log2 debug, log3 info, log5 error, log6 assert
    public static void log1(String tag, String msg) { Log.println(Log.VERBOSE, tag, msg); }
    public static void log2(String tag, String msg) { Log.println(Log.DEBUG, tag, msg); }
    public static void log3(String tag, String msg) { Log.println(Log.INFO, tag, msg); }
    public static void log5(String tag, String msg) { Log.println(Log.ERROR, tag, msg); }
    public static void log6(String tag, String msg) { Log.println(Log.ASSERT, tag, msg); }
    /** What the user did. */
    public static void ulog(String tag, String msg) { Log.println(Log.INFO, tag, "USER: " + msg); }

    /** A number in [0, n). */
    public static int randint(int n) { return random.nextInt(n); }

    public static String int2str(int i) { return String.valueOf(i); }
    public static int str2int(String s) { return Integer.parseInt(s.trim()); }
    public static float str2float(String s) { return Float.parseFloat(s.trim()); }
    public static String float2str(float f) { return String.valueOf(f); }
    public static int round(float f) { return Math.round(f); }
    public static int floor(float f) { return (int) Math.floor(f); }

    /** Where value lies between min and max, as a fraction kept within 0 and 1. */
    public static float getFract(float value, float min, float max) {
        return Math.max(0, Math.min(1, (value - min) / (max - min)));
    }

    /** The phone model, with "_" for each space. */
    public static String getPhoneModel() { return Build.MODEL.replace(" ", "_"); }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86");
    }

    public static boolean adminFileExists() {
        return storageFile(ADMIN_FILE).exists();
    }

    /** The admin file's content, or "" when it can't be read. */
    public static String getAdminID() {
        try {
            return new String(Files.readAllBytes(storageFile(ADMIN_FILE).toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** The image server's address; one server is set in this build, whichever is asked. */
    public static String getServer(boolean devServer) {
        return Hexapp.getAppContext().getString(R.string.server_url);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Hexapp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Runs r on the main thread after ms milliseconds. */
    public static void timerRun(long ms, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, ms);
    }

    public static void toast(String msg) {
        Toast.makeText(Hexapp.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /** A yes/no dialog; each answer's listener gets the text of its button. */
    public static void dialog(Context context, boolean cancelable, String title, String message,
                              final String yes, final String no, final DialogListenerP onYes, final DialogListenerP onNo) {
        new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, (d, w) -> onYes.choiceA(yes))
                .setNegativeButton(no, (d, w) -> onNo.choiceA(no))
                .show();
    }

    /** A file or folder in the app's storage. */
    private static File storageFile(String name) {
        return new File(Hexapp.getAppContext().getFilesDir(), name);
    }

    /** Saves bitmap as a PNG named name in folderName of the app's storage. */
    public static void saveBitmap(Bitmap bitmap, String folderName, String name) {
        File dir = storageFile(folderName);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            log5("Jutil", "saveBitmap: " + e.getMessage());
        }
    }

    public static void deleteBitmap(String folderName, String name) {
        new File(storageFile(folderName), name).delete();
    }

    /** The files in folderName, sorted by name, so that two listings index alike. */
    public static List<File> getListFiles(String folderName) {
        File[] files = storageFile(folderName).listFiles();
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
