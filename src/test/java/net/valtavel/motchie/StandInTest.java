package net.valtavel.motchie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ImageServer;

/**
 * Runs the app against the server stand-in, started on the port of the app's server setting with
 * a temporary spaces folder. Graphics are native, so that images decode as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File spaces;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        spaces = tmp.newFolder("spaces");
        server = ImageServer.start(spaces, serverPort());
    }

    /** The port of the app's server setting. */
    static int serverPort() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A space holding one small PNG of its own colour per code. */
    protected void space(String name, String... codes) throws IOException {
        File dir = new File(spaces, name);
        dir.mkdirs();
        for (String code : codes) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, code.hashCode() & 0xFFFFFF);
            ImageIO.write(image, "png", new File(dir, code));
        }
    }

    protected static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until condition holds, while the app's requests finish. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the space dialog and returns the rows it lists. */
    protected static List<String> dialogRows() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MainActivity.SpaceDialogClass && ShadowDialog.getLatestDialog().isShowing());
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add((String) lv.getAdapter().getItem(i));
        return rows;
    }

    /** Picks the row of the space dialog that ends with space. */
    protected static void pick(String space) {
        List<String> rows = dialogRows();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).endsWith(space)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        throw new AssertionError(space + " not in " + rows);
    }

    /** Picks space and waits until three images are buffered and swiping is on. */
    protected static void feed(MainActivity activity, String space) {
        pick(space);
        waitFor(() -> activity.findViewById(R.id.swipePager).isEnabled());
    }

    /** The stand-in's ratings file: user, space, rating, code per line. */
    protected List<String> ratings() throws IOException {
        File file = new File(spaces, "ratings.txt");
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }
}
