/*
 * Tests bdownload end to end by serving pages and media from a local HttpServer and pointing
 * instagram_url at it. Copying text onto the clipboard triggers the service's listener, and
 * Ui.drain waits for the background download. The saved file's text and the latest toast are then
 * checked. Each test gets a fresh server on a free port and stops it afterwards.
 */
package com.cyberel.Rinstasaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cyberel.Rinstasaver.services.bdownload;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The saving service against Instagram's pages and media, served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    Map<String, String> served = new HashMap<>();
    HttpServer server;
    String instagram;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Media by their whole address, pages by their path alone.
            String body = served.getOrDefault(exchange.getRequestURI().toString(), served.get(exchange.getRequestURI().getPath()));
            // Page requests carry queries such as ?igshid=abc, so the whole-URI lookup misses and
            // the path lookup finds them. The video's query keeps it on its exact key.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows. An unknown path gets 404, and
            // fetching it throws an IOException in the download.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        instagram = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // bdownload reads instagram_url on every copy, so its link pattern uses this local
        // address.
        prefs.edit().putString("instagram_url", instagram).commit();
        served.put("/p/VID1/", "<meta property=\"og:image\" content=\"" + instagram + "thumb.jpg\" />"
                + "<meta property=\"og:video\" content=\"" + instagram + "clip.mp4?a=1&amp;b=2\" />");
        served.put("/clip.mp4?a=1&b=2", "video bytes");
        served.put("/reel/IMG1/", "<meta property=\"og:image\" content=\"" + instagram + "thumb.jpg\" />");
        served.put("/thumb.jpg", "image bytes");
        served.put("/someone/", "<meta property=\"og:image\" content=\"" + instagram + "face.jpg\" />");
        served.put("/face.jpg", "profile bytes");
        // A page with no og tags gives the no-media message. /p/GONE/ is not served at all and
        // gets a 404.
        served.put("/p/NONE/", "<html>no media</html>");
        // Creating the service registers its clipboard listener, which then stays active across
        // all copies in a test.
        Robolectric.buildService(bdownload.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Copies the text as a person would, and waits for the download it starts. */
    void copy(String text) throws Exception {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", text));
        Ui.drain();
    }

    static String saved(String path) throws Exception {
        return FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory(), path), StandardCharsets.UTF_8);
    }

    @Test
    public void postLinkSavesItsVideoElseItsImage() throws Exception {
        // The igshid query passes through the trailing .* of the link pattern, and the saved name
        // uses only VID1.
        copy(instagram + "p/VID1/?igshid=abc");
        assertEquals("video bytes", saved("Instagram videos/Real_instasaver-VID1.mp4"));
        assertEquals("Saved Real_instasaver-VID1.mp4", ShadowToast.getTextOfLatestToast());

        // reel/ counts as a post, but this page has only og:image, so the image is saved under
        // Instagram images.
        copy(instagram + "reel/IMG1/");
        assertEquals("image bytes", saved("Instagram images/Real_instasaver-IMG1.jpeg"));
    }

    @Test
    public void profileLinkSavesTheProfileImageOnlyWhilePropicIsOn() throws Exception {
        copy(instagram + "someone/");
        // Plain text fails the link pattern and is ignored.
        copy("some other text");
        // No toast shows that neither copy started a download; the profile link was dropped
        // because propic is off.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Instagram images").exists());

        prefs.edit().putBoolean("propic", true).commit();
        copy(instagram + "someone/");
        assertEquals("profile bytes", saved("Instagram images/Real_instasaver-someone.jpeg"));
    }

    @Test
    public void pageWithoutMediaOrUnreachableShowsTheFailure() throws Exception {
        copy(instagram + "p/NONE/");
        assertEquals("Download failed: no media found", ShadowToast.getTextOfLatestToast());
        // GONE is not served, so the page fetch throws and the plain failure message is shown.
        copy(instagram + "p/GONE/");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
