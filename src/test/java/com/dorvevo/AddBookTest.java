/*
 * Drives the library screen the way a user does through Robolectric and checks the results in the
 * database, on disk and in toasts. The helpers build on one another: addDialog opens the add
 * dialog and types an address, tapDownload starts the download, and waitForToast polls until a
 * given toast appears while sampling the grid's progress bars into maxProgress. The tests use
 * addresses from serveBookSite, call start before touching the screen, and read the stored books
 * back through DBManager.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Adding a book from a web address, with its category, and opening it. */
public class AddBookTest extends LibraryTestBase {
    /**
     * Highest progress seen on any visible grid progress bar; JUnit makes a new test instance per
     * test, so this starts at 0 each time.
     */
    private int maxProgress;

    /** Opens the add-book dialog with the add icon and types the address. */
    protected SelectDialog addDialog(String url) {
        // An open dialog is dismissed first so that latestDialog after the touch is the add dialog
        // just opened.
        if (latestDialog() != null) latestDialog().dismiss();
        touch(icon(R.id.add));
        SelectDialog dialog = (SelectDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(url);
        return dialog;
    }

    protected void tapDownload(SelectDialog dialog) {
        dialog.findViewById(R.id.btnSltDownload).performClick();
    }

    /** Waits for the toast, watching the grid cell's progress bar meanwhile. */
    protected void waitForToast(String text) throws InterruptedException {
        waitFor(text, () -> {
            // Progress is sampled on every poll because the test only sees a bar at the moments
            // the wait checks it.
            for (ProgressBar bar : progressBars()) maxProgress = Math.max(maxProgress, bar.getProgress());
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The grid cells' progress bars that are showing. */
    protected List<ProgressBar> progressBars() {
        List<ProgressBar> bars = new ArrayList<>();
        GridView grid = (GridView) icon(R.id.bookthum);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ProgressBar bar = grid.getChildAt(i).findViewById(R.id.download_rate);
            // Only bars that are VISIBLE count, so cells without a download in progress are
            // skipped.
            if (bar.getVisibility() == View.VISIBLE) bars.add(bar);
        }
        return bars;
    }

    /** Downloads the sample book as a user does; returns the new book. */
    protected ObjBook downloadSampleBook(String url) throws Exception {
        SelectDialog dialog = addDialog(url);
        tapDownload(dialog);
        waitForToast("Download success!");
        // Takes the first book that queryBooks(0) returns; in these tests the library starts with
        // no books, so it is the one just added.
        return DBManager.getInstance().queryBooks(0).get(0);
    }

    @Test
    public void addBookWithNewCategoryDownloadsItWithProgressAndCover() throws Exception {
        // The site is served before start, so the address is ready to type when the library opens.
        String url = serveBookSite();
        start();
        SelectDialog dialog = addDialog(url);
        dialog.findViewById(R.id.btnSltCategory).performClick();
        dialog.findViewById(R.id.addbutton).performClick();
        // The new category's name is typed into the AlertDialog that the add button opens, then
        // confirmed with the positive button.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) Shadows.shadowOf(ask).getView();
        name.setText("Novels");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView categories = (ListView) dialog.findViewById(R.id.allcategory_list);
        View row = null;
        for (int i = 0; i < categories.getChildCount(); i++) {
            // The row is found by its title rather than by position, so any category listed before
            // it does not matter.
            if ("Novels".equals(((TextView) categories.getChildAt(i).findViewById(R.id.titleItem)).getText().toString()))
                row = categories.getChildAt(i);
        }
        assertNotNull("added category listed", row);
        touch(row.findViewById(R.id.checkItem));
        dialog.findViewById(R.id.backbutton).performClick();
        // The label is expected exactly as "Category:" followed by four spaces and the name.
        assertEquals("Category:    Novels", ((TextView) dialog.findViewById(R.id.textCategory)).getText().toString());
        assertEquals(url, ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());

        tapDownload(dialog);
        waitForToast("Download success!");
        // A successful download also closes the add dialog.
        assertFalse(dialog.isShowing());
        ObjBook book = DBManager.getInstance().queryBooks(0).get(0);
        // complete is 1 for a finished download; the failure test expects 0 for an unfinished one.
        assertEquals(1, book.complete);
        int novels = DBManager.getInstance().queryCatetgories().stream().filter(c -> "Novels".equals(c.name)).findFirst().get().id;
        assertEquals(novels, book.category_id);
        // A book's files live in a folder named by its database id under mediaPath.
        File folder = new File(SystemConfig.getInstance().mediaPath() + book.id);
        // The stored page must match the served stub byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/book-site/html5.html").toPath()),
                Files.readAllBytes(new File(folder, "html5.html").toPath()));
        assertTrue(new File(folder, "content/pages/page2.jpg").isFile());
        assertTrue("progress shown in the grid cell: " + maxProgress, maxProgress > 0);
        GridView grid = (GridView) icon(R.id.bookthum);
        // The cover is drawn after the download completes, so the test waits for the drawable
        // instead of checking at once.
        waitFor("cover", () -> ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_imageItem)).getDrawable() != null);
    }

    @Test
    public void tappingFinishedCoverOpensItInBrowserFromLocalServer() throws Exception {
        String url = serveBookSite();
        start();
        ObjBook book = downloadSampleBook(url);
        // The new flag is set by hand to check that opening the book clears it.
        book.setIsNew(true); // as a book the server announced
        GridView grid = (GridView) icon(R.id.bookthum);
        grid.getChildAt(0).findViewById(R.id.grid_imageItem).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        assertNotNull(browser.findViewById(R.id.webViewHost));
        // The expected address puts the absolute path of the book folder after the port extra,
        // because the local server reads any URI that is not under /android_asset/ as a file path.
        String page = "http://127.0.0.1:" + intent.getIntExtra("port", -1) + SystemConfig.getInstance().mediaPath() + book.id + "/html5.html";
        assertEquals(page, Shadows.shadowOf(browser.webView).getLastLoadedUrl());
        // Fetching the page over HTTP proves the local server really serves the stored file, not
        // only that the WebView was given the address.
        assertEquals(new String(Files.readAllBytes(new File("stubs/book-site/html5.html").toPath()), "UTF-8"), LocalServerTest.fetch(page));
        assertFalse(book.getIsNew());
    }

    @Test
    public void lostConnectionFailsTheDownloadAndLeavesTheBookUnfinished() throws Exception {
        String url = serveBookSite();
        // dropPath and dropMidBody configure the served site before start; with these values the
        // download is expected to end with an Access network error.
        dropPath = "/data/pages.xml";
        dropMidBody = true;
        start();
        tapDownload(addDialog(url));
        // String.valueOf turns a missing toast into the text "null", so polling before the first
        // toast does not throw.
        waitFor("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Download failed, Access network error"));
        ObjBook book = DBManager.getInstance().queryBooks(0).get(0);
        assertFalse("no longer downloading", book.isDownloading);

        // The next start resumes the download; a page that can't be fetched fails it again.
        dropPath = "/content/pages/page2.jpg";
        dropMidBody = false;
        // Resetting the toasts stops the earlier failure toast from ending the next wait straight
        // away.
        ShadowToast.reset();
        restart();
        waitFor("failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Download failed, Access network error"));
        // After the second failure the book row is kept, but complete stays 0.
        assertEquals(0, DBManager.getInstance().getBook(book.id).complete);
    }

    @Test
    public void refusesLocalFileMissingBookAndSecondCopy() throws Exception {
        String url = serveBookSite();
        start();
        // A file: address is refused without any network access, so the toast is checked without
        // waiting.
        SelectDialog dialog = addDialog("file:///sdcard/book");
        tapDownload(dialog);
        assertEquals("Local file cannot be downloaded.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText1)).setText(url + "/nobook");
        tapDownload(dialog);
        // The expected text contains a full-width comma and must match the app's string exactly.
        waitForToast("Invalid URL， please check it.");
        // Neither refused address leaves a book row behind.
        assertTrue(DBManager.getInstance().queryBooks(0).isEmpty());

        downloadSampleBook(url);
        // The site's address with /index.html appended counts as the same book as the one already
        // downloaded.
        dialog = addDialog(url + "/index.html");
        tapDownload(dialog);
        waitForToast("Sorry, the book existed!");
        assertEquals(1, DBManager.getInstance().queryBooks(0).size());
        // After the duplicate refusal the dialog stays open, and its button reads Start Download
        // again.
        assertTrue(dialog.isShowing());
        assertEquals("Start Download", ((TextView) dialog.findViewById(R.id.btnSltDownload)).getText().toString());
    }
}
