/*
 * Robolectric tests of start-up: the first start with an empty library, a restart with one stored
 * book, and the application and activity entries the package manager reports. The first test
 * follows the browser icon's intent to a port number and fetches an asset over HTTP from it, so a
 * server must be answering on that port by then.
 */
package com.dorvevo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.helper.filehelper;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Starting the program, its backup agent, and the manifest's rotation handling. */
public class StartTest extends LibraryTestBase {
    @Test
    public void startShowsLibraryOpensAddBookAndServesPages() throws Exception {
        start();
        // Each of these eight icons must be visible right after start.
        for (int id : new int[]{R.id.browser, R.id.add, R.id.sort, R.id.del, R.id.help, R.id.ref, R.id.setting, R.id.cate}) {
            assertEquals(View.VISIBLE, icon(id).getVisibility());
        }
        assertTrue(icon(R.id.bookthum) instanceof GridView);
        assertTrue("empty library opens the add-book dialog", latestDialog() instanceof SelectDialog && latestDialog().isShowing());
        File readme = new File(Environment.getExternalStorageDirectory(), "offlinebooks/zips/readme.txt");
        // The readme appears some time after start, so the test polls for it rather than checking
        // once.
        waitFor("readme.txt", readme::isFile);

        latestDialog().dismiss();
        touch(icon(R.id.browser));
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
        // The port comes from the browser intent's extra, with -1 as the default when the extra is
        // absent.
        URL asset = new URL("http://127.0.0.1:" + browser.getIntExtra("port", -1) + "/android_asset/TemplateDefine.plist.xml");
        HttpURLConnection connection = (HttpURLConnection) asset.openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("html5.html"));
        }
    }

    @Test
    public void startWithBooksShowsThemInTheGrid() throws Exception {
        start();
        latestDialog().dismiss();
        // Adds a database row and its directory, then restarts so that the screen is built from
        // the stored book at start-up.
        int id = DBManager.getInstance().addBook(new ObjBook("Kept", 0, 0, "", 1));
        filehelper.make_book_dir(String.valueOf(id));
        restart();
        assertFalse("no add-book dialog when there are books", latestDialog() instanceof SelectDialog && latestDialog().isShowing());
        GridView grid = (GridView) icon(R.id.bookthum);
        assertTrue("the grid shows the book", grid.getChildCount() > 0);
        assertEquals("Kept", ((GridInfo) grid.getItemAtPosition(0)).getBook().name);
    }

    @Test
    public void manifestDeclaresBackupAgentAndRotationHandling() throws Exception {
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        // The backup agent's class name is compared as a literal string.
        assertEquals("com.priremex.WrapMyBakcup", pm.getApplicationInfo("com.dorvevo", 0).backupAgentName);
        for (Class<?> type : new Class<?>[]{DorveVoActivity.class, Browser.class}) {
            ActivityInfo info = pm.getActivityInfo(new android.content.ComponentName("com.dorvevo", type.getName()), 0);
            // Masking leaves only these two flags, so each activity must declare both, whatever
            // other config changes it lists.
            assertEquals(ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE,
                    info.configChanges & (ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE));
        }
    }
}
