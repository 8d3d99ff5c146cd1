/*
 * Drives the Browser activity through Robolectric, starting it from the library's browser icon and
 * replaying page loads by hand. go types an address, presses Done, and then calls the
 * WebViewClient's onPageStarted and onPageFinished and pushes the shadow WebView's history,
 * because the shadow only records the loaded address; the tests then check the address field, the
 * icons, history suggestions, favourites and the books dialog against DBManager. browserIntent and
 * browser hold the last Browser opened, so a result can be passed back to the library activity
 * with receiveResult.
 */
package com.dorvevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjFav;
import com.dorvevo.db.ObjHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser, opened from the library's browser icon, and its own icons. */
public class BrowserTest extends LibraryTestBase {
    /**
     * The intent the library sent, kept so its port extra and its result can be matched to it
     * later.
     */
    private Intent browserIntent;
    private Browser browser;

    /** Touches the library's browser icon and starts the Browser it asked for. */
    private Browser openBrowser() {
        // The library is started only on the first call, so reopening the browser within a test
        // reuses the same library activity and whatever state it kept.
        if (activity == null) start();
        if (latestDialog() != null) latestDialog().dismiss();
        touch(icon(R.id.browser));
        // The library only asks for the Browser; the test builds it itself from the intent that
        // was recorded.
        browserIntent = shadowOf(activity).getNextStartedActivity();
        browser = Robolectric.buildActivity(Browser.class, browserIntent).setup().get();
        idle();
        return browser;
    }

    private View view(int id) {
        return browser.findViewById(id);
    }

    private WebView webView() {
        // The WebView is taken as the first child of webViewHost rather than from its own id.
        return (WebView) ((ViewGroup) view(R.id.webViewHost)).getChildAt(0);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    private AutoCompleteTextView field() {
        return ((AdvancedAutoCompleteTextView) view(R.id.tv)).getEdiTextView();
    }

    private void type(String text) {
        field().requestFocus();
        field().setText(text);
        idle();
    }

    /** Types an address and presses Done, then the page loads as a WebView reports it. */
    private void go(String typed) {
        type(typed);
        // Pressing Done is what makes the browser load the address; the lines after it act as the
        // WebView would while the page loads.
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        String url = web().getLastLoadedUrl();
        web().getWebViewClient().onPageStarted(webView(), url, null);
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageFinished(webView(), url);
        idle();
    }

    private int reloadIcon() {
        return shadowOf(((ImageView) view(R.id.ref)).getDrawable()).getCreatedFromResId();
    }

    private static boolean saved(String url) {
        for (ObjHistory h : DBManager.getInstance().queryHistory()) if (url.equals(h.value)) return true;
        return false;
    }

    private void waitForSuggestion(String typed, String expected) throws Exception {
        type(typed);
        // The wait needs exactly one suggestion, so an address that also matched the typed text
        // would keep it waiting.
        waitFor("suggestion " + expected, () -> field().getAdapter() != null && field().getAdapter().getCount() == 1
                && expected.equals(field().getAdapter().getItem(0)));
    }

    @Test
    public void addressBarLoadsSuggestsNavigatesAndReturnsToLibrary() throws Exception {
        openBrowser();
        String a = "http://127.0.0.1:9/a.html", b = "http://127.0.0.1:9/b.html";
        go("127.0.0.1:9/a.html");
        assertEquals(a, web().getLastLoadedUrl());
        waitFor("history saved", () -> saved(a));
        go("127.0.0.1:9/b.html");
        waitFor("history saved", () -> saved(b));
        // "a.h" matches only a.html among the saved addresses, so exactly one suggestion is
        // expected.
        waitForSuggestion("a.h", a);

        // Back and forward walk the history pushed by go and put the address of each page into the
        // field.
        touch(view(R.id.back));
        assertEquals(a, field().getText().toString());
        touch(view(R.id.go));
        assertEquals(b, field().getText().toString());

        web().getWebViewClient().onPageStarted(webView(), b, null);
        // While a page is loading the reload icon shows stop and the progress bar is visible, and
        // touching it stops the load instead of reloading.
        assertEquals(R.drawable.stop, reloadIcon());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        touch(view(R.id.ref));
        assertEquals("stop, not reload, while loading", 0, web().getReloadInvocations());
        web().getWebViewClient().onPageFinished(webView(), b);
        assertEquals(R.drawable.ref, reloadIcon());
        touch(view(R.id.ref));
        assertEquals(1, web().getReloadInvocations());

        touch(view(R.id.lib));
        // The library icon finishes the browser with RESULT_OK and the current address in
        // open_url.
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(b, result.getStringExtra("open_url"));
        // The result is handed to the library as if the browser had returned, so the next
        // openBrowser is expected to load b.
        shadowOf(activity).receiveResult(browserIntent, Activity.RESULT_OK, result);

        openBrowser();
        assertEquals(b, web().getLastLoadedUrl());
        waitForSuggestion("a.h", a);
    }

    @Test
    public void navListsFinishedBooksAndOpensOneFromTheLocalServer() throws Exception {
        start();
        DBManager mgr = DBManager.getInstance();
        // Only the first book is marked complete (the last constructor argument is 1), and only it
        // is expected in the books dialog.
        int done = mgr.addBook(new ObjBook("Done book", 0, 0, "http://127.0.0.1:9/done", 1));
        mgr.addBook(new ObjBook("Half book", 0, 0, "http://127.0.0.1:9/half", 0));
        Path folder = Paths.get(SystemConfig.getInstance().mediaPath() + done);
        Path site = Paths.get("stubs/book-site");
        // The stub site is copied into the finished book's folder so that the local server has a
        // real file to return.
        try (Stream<Path> files = Files.walk(site)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = folder.resolve(site.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        openBrowser();
        touch(view(R.id.nav));
        SelectAllBook dialog = (SelectAllBook) latestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.allbook_list);
        idle();
        // The half-downloaded book is left out, so the list has a single row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Done book", ((TextView) row.findViewById(R.id.titleItem)).getText().toString());
        row.findViewById(R.id.imageItem).performClick();
        idle();
        assertFalse(dialog.isShowing());
        String url = web().getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + browserIntent.getIntExtra("port", 0) + SystemConfig.getInstance().mediaPath() + done + "/html5.html", url);
        // A real HTTP request goes to the local server the browser started, on the port it passed
        // in the intent.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }
    }

    private List<String> favs() {
        List<String> values = new ArrayList<>();
        for (ObjFav f : DBManager.getInstance().queryFavs()) values.add(f.value);
        return values;
    }

    private SelectFav openFav() {
        touch(view(R.id.fav));
        SelectFav dialog = (SelectFav) latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private ListView favList(SelectFav dialog) {
        idle();
        return (ListView) dialog.findViewById(R.id.fav_list);
    }

    /**
     * Sends down, move and up events at the vertical centres of two rows, dragging the first row
     * onto the second in one step.
     */
    private static void drag(ListView list, int from, int to) {
        long now = SystemClock.uptimeMillis();
        View a = list.getChildAt(from), b = list.getChildAt(to);
        int x = a.getWidth() / 2;
        float y0 = (a.getTop() + a.getBottom()) / 2f, y1 = (b.getTop() + b.getBottom()) / 2f;
        for (Object[] e : new Object[][]{{MotionEvent.ACTION_DOWN, y0}, {MotionEvent.ACTION_MOVE, y1}, {MotionEvent.ACTION_UP, y1}}) {
            MotionEvent ev = MotionEvent.obtain(now, now, (Integer) e[0], x, (Float) e[1], 0);
            list.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void favAddsOpensDeletesAndSortsFavourites() throws Exception {
        openBrowser();
        String[] urls = {"http://127.0.0.1:9/1.html", "http://127.0.0.1:9/2.html", "http://127.0.0.1:9/3.html"};
        for (String url : urls) {
            go(url);
            SelectFav dialog = openFav();
            dialog.findViewById(R.id.addbutton).performClick();
            idle();
            // Each new favourite is expected as the last row, giving the list in the order the
            // pages were added.
            assertEquals(url, ((TextView) favList(dialog).getChildAt(favList(dialog).getChildCount() - 1)).getText().toString());
            dialog.dismiss();
        }
        assertEquals(List.of(urls), favs());

        SelectFav dialog = openFav();
        ListView list = favList(dialog);
        // Clicking a favourite loads it in the WebView and closes the dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(urls[0], web().getLastLoadedUrl());
        assertFalse(dialog.isShowing());

        dialog = openFav();
        // In edit mode, touching a row's image asks for confirmation, and nothing is deleted until
        // the positive button is pressed.
        dialog.findViewById(R.id.editbutton).performClick();
        list = favList(dialog);
        touch(list.getChildAt(1).findViewById(R.id.imageItem));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(3, favs().size());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the second row of three leaves the first and third, in the database and in the
        // list.
        assertEquals(List.of(urls[0], urls[2]), favs());
        assertEquals(2, list.getAdapter().getCount());
        dialog.findViewById(R.id.donebutton).performClick();
        dialog.dismiss();

        dialog = openFav();
        dialog.findViewById(R.id.sortbutton).performClick();
        list = favList(dialog);
        assertTrue(list instanceof FavDragListView);
        // Starting from [1, 3], dragging row 0 onto row 1 gives [3, 1], which is saved to the
        // database at once.
        drag(list, 0, 1);
        assertEquals(List.of(urls[2], urls[0]), favs());
        dialog.dismiss();
        // Reopening the dialog shows the saved order, so the sort does not only reorder the view.
        dialog = openFav();
        list = favList(dialog);
        assertEquals(urls[2], ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void javascriptAddressBlankFavAndSchemeRules() throws Exception {
        start();
        latestDialog().dismiss();
        // The address starts with a space and mixes case, and it still must not be loaded; port 1
        // is only the value passed in the intent.
        Intent intent = new Intent(activity, Browser.class).putExtra("port", 1)
                .putExtra("open_url", " JavaScript:alert(1)");
        browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        assertNull("javascript: address not opened", web().getLastLoadedUrl());

        SelectFav dialog = openFav();
        // With no page loaded, adding a favourite stores nothing and the list stays empty.
        dialog.findViewById(R.id.addbutton).performClick();
        idle();
        assertTrue("blank address not added", favs().isEmpty());
        assertEquals(0, favList(dialog).getAdapter().getCount());
        dialog.dismiss();

        // Addresses that already have http, https or file schemes are loaded exactly as typed.
        for (String url : new String[]{"http://127.0.0.1:9/c.html", "https://127.0.0.1:9/e.html", "file:///sdcard/d.html"}) {
            type(url);
            field().onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("scheme kept", url, web().getLastLoadedUrl());
        }
    }

    @Test
    public void addOpensTheSiteInTheAddDialogAndClosesWhenTheDownloadStarts() throws Exception {
        String site = serveBookSite();
        openBrowser();
        // The scheme is removed so the address is typed the way a user would type it.
        go(site.substring("http://".length()) + "/html5.html");
        touch(view(R.id.add));
        SelectDialog dialog = (SelectDialog) latestDialog();
        EditText address = (EditText) dialog.findViewById(R.id.editText1);
        // The add dialog gets the site address, without the html5.html page that was open.
        assertEquals(site, address.getText().toString());
        dialog.findViewById(R.id.btnSltDownload).performClick();
        // Starting the download closes the browser with RESULT_OK; the download then runs on in
        // the library once the result is handed back.
        waitFor("browser closes", browser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(activity).receiveResult(browserIntent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        idle();
        GridView grid = (GridView) icon(R.id.bookthum);
        assertEquals(1, grid.getAdapter().getCount());
        ObjBook book = ((GridInfo) grid.getAdapter().getItem(0)).getBook();
        assertEquals(site, book.download_url);
        // The book is stored with the site address as its download_url and is expected to finish
        // in the background.
        waitFor("download finished", () -> DBManager.getInstance().getBook(book.id).complete == 1);
    }
}
