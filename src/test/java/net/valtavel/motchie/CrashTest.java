/*
 * Tests the crash screen. It starts the app and fires the listener the app registered with the
 * crash library. It then builds CrashActivity with the library's config and a stack trace as
 * intent extras. It reads the report file that appears and checks the restart button.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The crash screen, opened as the crash library opens it. */
public class CrashTest extends StandInTest {

    @Test
    public void crashScreenSendsTheReportAndOffersARestart() throws Exception {
        space("meadows", "a.png");
        start();
        dialogRows();
        // The event listener runs before the crash screen is built.
        CustomActivityOnCrash.getConfig().getEventListener().onLaunchErrorActivity();

        Intent intent = new Intent()
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", CustomActivityOnCrash.getConfig())
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", "java.lang.IllegalStateException: boom");
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
        File crashes = new File(spaces, "crashes.txt");
        // Polls the disk, because the report file need not exist yet when setup returns.
        waitFor(crashes::exists);
        String report = new String(Files.readAllBytes(crashes.toPath()), "UTF-8");
        // The report starts with the phone model, a tab and ERROR. The fixed heading and the stack
        // trace from the intent come next.
        assertTrue(report, report.startsWith(Jutil.getPhoneModel() + "\tERROR\n Automatic crash report\n"
                + "java.lang.IllegalStateException: boom"));

        Button restart = crash.findViewById(R.id.restart_button);
        assertEquals("restart...", restart.getText().toString());
        // The button only needs to carry a click listener; the test does not press it.
        assertTrue(restart.hasOnClickListeners());
    }
}
