/*
 * Checks the local page server that DorveVoActivity starts: it must pass over a busy port and
 * serve both bundled assets under /android_asset/ and files by absolute path. Anything missing
 * gets a 404. The test holds port 10031 while the activity starts, then reads the chosen port from
 * the intent the browser icon starts. fetch() compares each body with the file on disk.
 */
package com.dorvevo;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local page server DorveVoActivity starts for its browser. */
public class LocalServerTest extends LibraryTestBase {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Body of a 200 answer, or the answer code as text. */
    static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // An answer other than 200 comes back as its code, so a missing file yields "404".
        if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static boolean isFree(int port) {
        // Binding succeeds only when nothing holds the port, and try-with-resources releases it at
        // once.
        try (ServerSocket probe = new ServerSocket(port, 1, LOOPBACK)) {
            return true;
        } catch (IOException taken) {
            return false;
        }
    }

    @Test
    public void servesAssetsAndFilesAndMovesOnWhenItsPortIsBusy() throws Exception {
        ServerSocket busy = null;
        try {
            busy = new ServerSocket(10031, 1, LOOPBACK);
        } catch (BindException alreadyBusy) {
            // another of the program's servers holds it: busy all the same
        }
        try {
            start();
        } finally {
            // The port is released right after start, so only the server's port choice at start
            // sees it busy.
            if (busy != null) busy.close();
        }
        latestDialog().dismiss();
        touch(icon(R.id.browser));
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        int port = browser.getIntExtra("port", -1);
        // the next port that binds: others running the program may hold some of those after 10031
        assertTrue(port > 10031);
        // For a chosen port of 10034, both 10032 and 10033 must still be taken.
        for (int skipped = 10032; skipped < port; skipped++) assertFalse("free port skipped", isFree(skipped));
        String server = "http://127.0.0.1:" + port;

        String asset = new String(Files.readAllBytes(new File("src/main/assets/TemplateDefine.plist.xml").toPath()), "UTF-8");
        assertEquals(asset, fetch(server + "/android_asset/TemplateDefine.plist.xml"));
        File file = new File(SystemConfig.getInstance().mediaPath(), "page.html");
        Files.write(file.toPath(), "<p>local page</p>".getBytes("UTF-8"));
        // The request path is the file's absolute path under mediaPath().
        assertEquals("<p>local page</p>", fetch(server + file.getAbsolutePath()));
        assertEquals("404", fetch(server + file.getAbsolutePath() + ".missing"));
        assertEquals("404", fetch(server + "/android_asset/missing.xml"));
    }}
