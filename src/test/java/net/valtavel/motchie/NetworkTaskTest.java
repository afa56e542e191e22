/*
 * Tests NetworkTask's reply gates. fetch starts a local HttpServer that answers with a small PNG
 * and every giveMeMore_v2 header, using the given status and greenlight. It runs a task and
 * returns what the listener got, as data, flag and bitmap.
 */
package net.valtavel.motchie;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** NetworkTask's gates: a reply is only read when its status is 200 and it has the greenlight. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTaskTest {

    /**
     * Recreated by each fetch call and stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Stops at once, with no grace period.
        if (server != null) server.stop(0);
    }

    /** Serves one image with all of giveMeMore_v2's headers, with status and greenlight as given. */
    private Object[] fetch(int status, String greenlight) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        if (server != null) server.stop(0);
        // Listens on loopback at StandInTest.serverPort(), the port the task's requests go to.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInTest.serverPort()), 0);
        server.createContext("/", ex -> {
            // A null greenlight leaves the header out entirely.
            if (greenlight != null) ex.getResponseHeaders().set("greenlight", greenlight);
            ex.getResponseHeaders().set("fn_img", "a.png");
            ex.getResponseHeaders().set("nmb_remaining", "3");
            ex.getResponseHeaders().set("nmb_covered", "1");
            ex.getResponseHeaders().set("suggested", "yes");
            ex.sendResponseHeaders(status, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();

        // A one-slot array lets the anonymous listener store its result, since a captured local
        // must be effectively final.
        Object[][] got = new Object[1][];
        new NetworkTask("giveMeMore_v2", "meadows", "user", new VolleyListener() {
            @Override
            public void onResponse(String text, String data, Boolean flag, Bitmap bitmap) {
                // Keeps data, flag and bitmap; the text argument is not checked.
                got[0] = new Object[]{data, flag, bitmap};
            }
        }).execute();
        StandInTest.waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void generalCommandRunsWhenTheTaskEnds() {
        boolean[] ran = {false};
        // This form takes a GeneralCommand and runs it when the task ends.
        new NetworkTask("crash", "report", "user", () -> ran[0] = true).execute();
        StandInTest.waitFor(() -> ran[0]);
    }

    @Test
    public void badStatusOrMissingGreenlightLeaveTheDefaults() throws Exception {
        assertArrayEquals(new Object[]{"", false, null}, fetch(500, "allOK"));
        assertArrayEquals(new Object[]{"", false, null}, fetch(200, null));
        // Status 500, a missing greenlight or a greenlight other than allOK each leave "", false
        // and null.
        assertArrayEquals(new Object[]{"", false, null}, fetch(200, "notOK"));
    }
}
