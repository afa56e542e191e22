/*
 * Runs as the crash screen after an uncaught error, taking the crash details and settings that the
 * CustomActivityOnCrash library puts in its intent. It builds one report and sends it in the
 * background with NetworkTask under the "crash" operator, using the phone model as the user. The
 * report is the saved private file error.txt, the library's stack trace and a fixed version tag.
 * The report goes out before the config check, so it is sent even when the screen closes at once.
 * Otherwise the restart button schedules MainActivity and ends the process.
 */
package net.valtavel.motchie;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CrashActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        Button restartButton = findViewById(R.id.restart_button);

        // Points Hexapp's shared static context at this app's context before the helpers below
        // run.
        Hexapp.setAppContext(this.getApplicationContext());

        CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        String content = "";

        try {
            // A missing file makes openFileInput throw FileNotFoundException, which is an
            // IOException, so content stays "".
            InputStream inputStream = getLocalContext().openFileInput("error.txt");

            if ( inputStream != null ) {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString + "\n");
                }

                inputStream.close();
                content = stringBuilder.toString();
            }
        }
        catch (IOException e) {
            // no saved error file; report without it
        }

        // With empty content, arr is [""], so the loop below adds nothing.
        String[] arr = content.split("Z");

        String model = Jutil.getPhoneModel();

        // everything after the first "Z" of the saved error file
        String stackreportparam = "";
        // Joining the pieces also drops every later "Z": "abcZdefZgh" splits into
        // ["abc","def","gh"] and gives "defgh".
        for(int i=1; i<arr.length; i++)
        {
            stackreportparam = stackreportparam + arr[i];
        }
        String stackTrace = CustomActivityOnCrash.getStackTraceFromIntent(getIntent());
        stackreportparam = stackreportparam + stackTrace + " Auto crash: error stack VERSION "+"1.06";



        // This constructor takes no callback, so the request runs without feeding anything back to
        // this screen.
        new NetworkTask("crash", "ERROR" + stackreportparam, model).execute();



        if(config == null) {
            //just close this activity
            finish(); return;
        }

        restartButton.setText("restart...");
        restartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Jutil.log3("Hexapp", "we try to restart....");

                Intent i = new Intent (getLocalContext(), MainActivity.class);
                // FLAG_CANCEL_CURRENT replaces any pending intent left under request code 123456,
                // so only this restart intent fires.
                PendingIntent pi = PendingIntent.getActivity(getLocalContext(), 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager)getLocalContext().getSystemService(Context.ALARM_SERVICE);
                // The RTC alarm fires 100 ms later without waking the device, and System.exit then
                // kills this process, so MainActivity starts in a fresh one.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
                System.exit(0);
            }
        });
            }

    private Activity getLocalContext()
    {
        return this;
    }
}
