/*
 * Tests book import from start to finish through the library screen. Each test builds zips from
 * stubs/book-site into offlinebooks/zips on the mounted external storage. It then triggers the
 * import from the start prompt or the ref icon, confirms the prompt, and polls with waitFor until
 * the completion toast appears. The checks cover the database rows, the unpacked media folders,
 * which zips were used up or left behind, and the grid's tile count. The first test also opens a
 * book from the grid into Browser and fetches the loaded URL from the local page server. The zips
 * have to exist before start() or the ref touch that looks for them.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.GridView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Importing book zips from offlinebooks/zips, from the start prompt or the ref icon. */
public class ImportTest extends LibraryTestBase {
    /**
     * This is the tree every zip is built from and every unpacked file is compared with. The path
     * is relative, so it resolves against the test's working directory.
     */
    private static final File SITE = new File("stubs/book-site");

    @Test
    public void startPromptImportsZipsWithAndWithoutTopFolderAndBooksOpen() throws Exception {
        // One zip puts every entry under a mybook/ top folder and the other stores them at the
        // root. Both count as imported, so the importer finds the book with or without a wrapping
        // folder.
        File withFolder = zip("folder.zip", "mybook/", "");
        File flat = zip("flat.zip", "", "");
        // Zips that are already present at start raise the import prompt without any icon being
        // touched.
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("New publication is detected。 Do you want to import it ?",
                Shadows.shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor keeps idling the main looper, so the messages that the import's worker posts get
        // handled while importEnded polls for the final toast.
        waitFor("import end", ImportTest::importEnded);
        assertEquals("Successfully imported 2 books", ShadowToast.getTextOfLatestToast());

        // A batch of only valid zips must not also show the toast that the all-invalid batch in
        // noZipAndNoValidZipToasts shows.
        assertFalse(ShadowToast.showedToast("no valid zip file in zips foler!"));
        // Both zips are deleted once imported.
        assertFalse(withFolder.exists());
        assertFalse(flat.exists());
        List<ObjBook> books = DBManager.getInstance().queryBooks(0);
        assertEquals(2, books.size());
        for (ObjBook book : books) {
            assertEquals(1, book.complete);
            // mediaPath() is joined to the book id with no separator, the same way the URL
            // assertion below joins them.
            File dir = new File(SystemConfig.getInstance().mediaPath() + book.id);
            // These are samples of the entry page, the page index and one page image. Byte
            // equality for the folder zip shows that the mybook/ prefix was dropped when
            // unpacking.
            for (String name : new String[]{"html5.html", "data/pages.xml", "content/pages/page1.jpg"}) {
                assertArrayEquals(name, Files.readAllBytes(new File(SITE, name).toPath()),
                        Files.readAllBytes(new File(dir, name).toPath()));
            }
            assertEquals("unzip progress reached the cell", 100, DBManager.getInstance().getBook(book.id).downloadProgress);
        }

        // The adapter count matches the two imported books.
        GridView grid = (GridView) icon(R.id.bookthum);
        assertEquals(2, grid.getAdapter().getCount());
        // The image in the first grid cell opens the book. idle() lets the click's startActivity
        // be recorded.
        grid.getChildAt(0).findViewById(R.id.grid_imageItem).performClick();
        idle();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        // Building Browser from the captured intent makes it load its WebView, so the URL it
        // loaded can be read.
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        WebView web = findWebView(browser.getWindow().getDecorView());
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        int id = intent.getIntExtra("book_id", -1);
        assertEquals("http://127.0.0.1:" + intent.getIntExtra("port", -1)
                + SystemConfig.getInstance().mediaPath() + id + "/html5.html", url);
        // A real HTTP request to the local server must return the unpacked html5.html byte for
        // byte.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(new File(SITE, "html5.html").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void refIconImportsZip() throws Exception {
        // start() leaves a dialog showing even with no zips present. It is closed so that the
        // prompt the ref touch raises is the latest one.
        start();
        latestDialog().dismiss();
        // The zip is written after start, so only the ref touch can find it.
        zip("book.zip", "", "");
        touch(icon(R.id.ref));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("import end", ImportTest::importEnded);
        assertEquals("Successfully imported 1 books", ShadowToast.getTextOfLatestToast());
        List<ObjBook> books = DBManager.getInstance().queryBooks(0);
        assertEquals(1, books.size());
        assertTrue(new File(SystemConfig.getInstance().mediaPath() + books.get(0).id, "data/bookinfo.xml").isFile());
        assertEquals(1, ((GridView) icon(R.id.bookthum)).getAdapter().getCount());
    }

    @Test
    public void noZipAndNoValidZipToasts() throws Exception {
        start();
        latestDialog().dismiss();
        touch(icon(R.id.ref));
        assertEquals("no zip file in zip foler!", ShadowToast.getTextOfLatestToast());

        // html5.html is left out, so the zip has no entry page. The prompt still appears, but the
        // import reports 0 books and keeps the zip.
        File invalid = zip("nohtml.zip", "", "html5.html");
        touch(icon(R.id.ref));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("import end", ImportTest::importEnded);
        assertEquals("Successfully imported 0 books", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("no valid zip file in zips foler!"));
        assertTrue("an invalid zip stays", invalid.exists());
        assertEquals(0, DBManager.getInstance().queryBooks(0).size());
    }

    @Test
    public void aBookThatFailsIsSkippedAndTheOthersImport() throws Exception {
        start();
        latestDialog().dismiss();
        zip("good.zip", "", "");
        // A damaged pages file: its local header no longer reads, so neither reading nor
        // unzipping it works.
        File damaged = zip("damaged.zip", "", "");
        byte[] bytes = Files.readAllBytes(damaged.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is the byte index. The first
        // occurrence of the name is in its local header, where the name follows that header's
        // fixed 30 bytes. So name index minus 30 is the first byte of the header's signature.
        bytes[new String(bytes, "ISO-8859-1").indexOf("data/pages.xml") - 30] = 0;
        Files.write(damaged.toPath(), bytes);

        touch(icon(R.id.ref));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("import end", ImportTest::importEnded);
        assertEquals("Successfully imported 1 books", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBManager.getInstance().queryBooks(0).size());
        // A zip that fails to import is kept in the folder.
        assertTrue("the damaged zip stays", damaged.exists());
        assertEquals(1, ((GridView) icon(R.id.bookthum)).getAdapter().getCount());
        touch(icon(R.id.ref));
        // Because the damaged zip stayed, the next ref touch offers the import again.
        assertTrue("a later import is offered", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** MSG_IMPORT_BOOK_COMPLETE, the import's last message, toasts the count. */
    private static boolean importEnded() {
        // This is null until any toast has been shown, so the null check keeps waitFor polling
        // before the import ends.
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null && toast.startsWith("Successfully imported");
    }

    /** Zips stubs/book-site into offlinebooks/zips, under folder prefix, leaving out one file. */
    private static File zip(String name, String prefix, String leaveOut) throws Exception {
        // The zip goes under external storage, which freshProcess marks as mounted.
        File zip = new File(Environment.getExternalStorageDirectory(), "offlinebooks/zips/" + name);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Files.walk yields SITE itself and every directory as well as files. The method
            // reference cast to Iterable lets the stream feed a for-each loop.
            for (File file : (Iterable<File>) Files.walk(SITE.toPath()).map(p -> p.toFile())::iterator) {
                // Backslashes become '/' so entry names use zip separators on any host.
                String path = SITE.toPath().relativize(file.toPath()).toString().replace('\\', '/');
                // Directories are skipped, so the zip holds only file entries. A file's relative
                // path is never empty, so a leaveOut of "" leaves nothing out.
                if (!file.isFile() || path.equals(leaveOut)) continue;
                // With prefix "mybook/" the file data/pages.xml becomes the entry
                // mybook/data/pages.xml.
                out.putNextEntry(new ZipEntry(prefix + path));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Searches the view tree depth first and returns the first WebView met, or null if there is
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
