/*
 * Tests what the admin file changes. Its content sets the user part of FULLPHONEUSER and of each
 * rating record, and Hexapp.checkIfUserIsDev accepts a name it otherwise rejects.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The developer identity from the admin file. */
public class DeveloperTest extends StandInTest {

    private void adminFile(String id) throws Exception {
        // Writes the id as UTF-8 to admin.txt in the app's files folder, which Jutil.getAdminID
        // reads.
        Files.write(new File(Hexapp.getAppContext().getFilesDir(), "admin.txt").toPath(), id.getBytes("UTF-8"));
    }

    @Test
    public void adminFileGivesTheDeveloperName() throws Exception {
        space("meadows", "a.png", "b.png", "c.png", "d.png");
        adminFile("4821");
        MainActivity activity = start();
        // The file holds 4821, yet the id after '@' is 482.
        assertEquals(Jutil.getPhoneModel() + "@482", activity.FULLPHONEUSER);

        feed(activity, "meadows");
        activity.findViewById(R.id.buttonLove).performClick();
        waitFor(() -> activity.cachedBitmapList.size() == 4);
        // The same id appears at the start of the first rating record.
        assertTrue(ratings().get(0).startsWith(Jutil.getPhoneModel() + "@482\t"));
    }

    @Test
    public void withoutAdminFileOnlyTheTwoNamesAreDevelopers() throws Exception {
        assertTrue(Hexapp.checkIfUserIsDev("Redmi_Pro@8398423"));
        assertTrue(Hexapp.checkIfUserIsDev("Android_SDK_built_for_x86@2142430"));
        assertFalse(Hexapp.checkIfUserIsDev("Redmi_Pro@1"));

        adminFile("0123456789");
        assertTrue(Hexapp.checkIfUserIsDev("Redmi_Pro@1"));
        // Even with the admin file present, the constant developer name stays empty.
        assertEquals("", Hexapp.getConstDevName());
    }
}
