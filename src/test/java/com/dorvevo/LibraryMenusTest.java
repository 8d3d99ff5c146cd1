/*
 * Exercises the library screen's sort, delete and category menus. Each menu is opened by touching
 * its icon and then worked through the dialog it shows. Books are put straight into the database,
 * each with a folder, and the grid's adapter is read back after each action. restart() then
 * simulates a new process to check what was saved. The delete test also runs a throwaway HTTP
 * server that holds a pending download open, to check that deleting a book ends its download
 * thread. Views are read only after idle(), because dialogs and list rows come through the main
 * looper.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.helper.filehelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sorting, deleting and categories, each opened from its icon on the library screen. */
public class LibraryMenusTest extends LibraryTestBase {

    @Test
    public void sortByDragSavesOrderAndGridFollows() throws Exception {
        emptyLibrary();
        book("A", "", 1);
        book("B", "", 1);
        book("C", "", 1);
        touch(icon(R.id.sort));
        ListView list = (ListView) latestDialog().findViewById(R.id.allbook_list_text);
        // The sort list shows the books with the last one added first.
        assertEquals(Arrays.asList("C", "B", "A"), rows(list, R.id.titleItem));
        // Dragging row 0 (C) onto row 2 moves C to the end, so C, B, A becomes B, A, C.
        drag(list, 0, 2);
        assertEquals(Arrays.asList("B", "A", "C"), rows(list, R.id.titleItem));
        // The grid takes the new order without the dialog being closed.
        assertEquals(Arrays.asList("B", "A", "C"), grid());
        restart();
        assertEquals("the order is saved", Arrays.asList("B", "A", "C"), grid());
    }

    @Test
    public void deleteAsksThenRemovesRowFolderTileAndStopsItsDownload() throws Exception {
        // The latch holds the request for html5.html open, which keeps the download thread alive
        // until release.
        CountDownLatch release = new CountDownLatch(1);
        // The server's handler threads append to this list while the test thread reads it, so the
        // list must be a thread-safe copy-on-write one.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and that port is read back for D's URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            try {
                if (exchange.getRequestURI().getPath().endsWith("html5.html")) release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Every request gets a 404 with no body once it is recorded and, for html5.html, once
            // it is released.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        site.start();
        try {
            emptyLibrary();
            book("A", "", 1);
            // complete 0 and a URL make D an unfinished book whose download starts when the
            // program starts again.
            int id = book("D", "http://127.0.0.1:" + site.getAddress().getPort() + "/d", 0);
            // Download threads are recorded before the restart, so the new one can be told apart
            // by the difference.
            Set<Thread> before = downloads();
            restart();
            // The download is blocked on the latched html5.html request from here on.
            waitFor("the download of D", () -> asked.contains("/d/html5.html"));
            Set<Thread> started = downloads();
            started.removeAll(before);
            // This takes the first new thread with a BookDownloadThread frame as D's download.
            Thread download = started.iterator().next();
            assertEquals(Arrays.asList("A", "D"), grid());

            touch(icon(R.id.del));
            ListView list = (ListView) latestDialog().findViewById(R.id.allbook_list);
            // Row 1 is D, following the A, D order. Its image asks for confirmation before
            // deleting.
            list.getChildAt(1).findViewById(R.id.imageItem).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Collections.singletonList("A"), rows(list, R.id.titleItem));
            assertEquals(Collections.singletonList("A"), grid());
            assertFalse(new File(SystemConfig.getInstance().mediaPath() + id).exists());
            try (Cursor row = DBManager.getInstance().queryTheCursor("SELECT * FROM book WHERE id = ?", id)) {
                assertEquals(0, row.getCount());
            }

            // Releasing the held request lets it answer 404. The thread must then end, since its
            // book is gone.
            release.countDown();
            download.join(10000);
            idle();
            assertFalse(download.isAlive());
            // The download's only requests are pages.xml and then html5.html, in that order.
            // Nothing is requested after the book is deleted.
            assertEquals("the download fetched nothing more", Arrays.asList("/d/data/pages.xml", "/d/html5.html"), asked);
        } finally {
            // Counting down again in finally frees a still-blocked handler if an assertion failed.
            // On a latch already at zero it does nothing.
            release.countDown();
            site.stop(0);
        }
    }

    @Test
    public void categoryFiltersGridSurvivesRestartAddDeleteAndBookChange() throws Exception {
        emptyLibrary();
        book("A", "", 1);
        book("B", "", 1);
        touch(icon(R.id.cate));
        Dialog cate = latestDialog();
        // Edit mode shows the add button that addCategory presses.
        cate.findViewById(R.id.editbutton).performClick();
        addCategory("Novels");
        // The All Category row stays ahead of the categories that were added.
        assertEquals(Arrays.asList("All Category", "Novels"), rows(list(cate), R.id.titleItem));

        cate.findViewById(R.id.backbutton).performClick();
        cate.findViewById(R.id.editBookButton).performClick();
        idle();
        list(cate).getChildAt(1).performClick(); // book A
        idle();
        // Choosing book A lists the categories it can be given.
        assertEquals(Collections.singletonList("Novels"), rows(list(cate), R.id.title));
        list(cate).getChildAt(0).performClick();
        idle();
        // After the choice the info texts read an empty string and then Novels, with A's row
        // carrying its new category.
        assertEquals(Arrays.asList("", "Novels"), rows(list(cate), R.id.info));

        cate.findViewById(R.id.backbutton).performClick();
        idle();
        CheckBox novels = list(cate).getChildAt(1).findViewById(R.id.checkItem);
        // The checkbox gets a raw down and then an up, with idle() after each, as a real tap
        // delivers them. Choosing Novels filters the grid to A alone.
        send(novels, MotionEvent.ACTION_DOWN, 1, 1);
        idle();
        send(novels, MotionEvent.ACTION_UP, 1, 1);
        idle();
        assertTrue("the tapped box stays checked", ((CheckBox) list(cate).getChildAt(1).findViewById(R.id.checkItem)).isChecked());
        assertEquals(Collections.singletonList("A"), grid());

        restart();
        // The chosen category is restored after the process restarts.
        assertEquals("the chosen category is restored", Collections.singletonList("A"), grid());
        touch(icon(R.id.cate));
        cate = latestDialog();
        assertTrue(((CheckBox) list(cate).getChildAt(1).findViewById(R.id.checkItem)).isChecked());

        cate.findViewById(R.id.editbutton).performClick();
        idle();
        // The category's delete image acts on touch, and then the confirmation is answered yes.
        touch(list(cate).getChildAt(1).findViewById(R.id.imageItem));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("All Category"), rows(list(cate), R.id.titleItem));
        assertTrue(DBManager.getInstance().queryCatetgories().isEmpty());
        // A's id is looked up by name so that its stored category can be read.
        int a = DBManager.getInstance().queryBooks(0).stream().filter(b -> b.name.equals("A")).findFirst().get().id;
        try (Cursor row = DBManager.getInstance().queryTheCursor("SELECT category_id FROM book WHERE id = ?", a)) {
            row.moveToFirst();
            // Once its category is deleted, the book's category_id goes back to 0.
            assertEquals("the book leaves the deleted category", 0, row.getInt(0));
        }
    }

    @Test
    public void declinedDeleteAndEmptyCategoryNameChangeNothing() throws Exception {
        emptyLibrary();
        int id = book("A", "", 1);
        touch(icon(R.id.del));
        Dialog del = latestDialog();
        ListView list = (ListView) del.findViewById(R.id.allbook_list);
        list.getChildAt(0).findViewById(R.id.imageItem).performClick();
        // Declining keeps the row, the book's folder and the database count unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList("A"), rows(list, R.id.titleItem));
        assertTrue(new File(SystemConfig.getInstance().mediaPath() + id).isDirectory());
        assertEquals(1, DBManager.getInstance().getBooksCount());
        // Closing the delete dialog makes the category dialog the latest one.
        del.findViewById(R.id.backbutton).performClick();

        touch(icon(R.id.cate));
        Dialog cate = latestDialog();
        cate.findViewById(R.id.editbutton).performClick();
        // A blank name adds no category, either to the list or to the database.
        addCategory("");
        assertEquals(Collections.singletonList("All Category"), rows(list(cate), R.id.titleItem));
        assertTrue(DBManager.getInstance().queryCatetgories().isEmpty());
    }

    /** Threads running a BookDownloadThread. */
    private static Set<Thread> downloads() {
        // Scans every live thread's stack for a BookDownloadThread frame. The result is a
        // snapshot: threads may start or end right after the scan.
        Set<Thread> found = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().equals(BookDownloadThread.class.getName())) found.add(t.getKey());
            }
        }
        return found;
    }

    private void emptyLibrary() {
        start();
        latestDialog().dismiss();
    }

    /** Makes a book as the add-book dialog does: its row, then its folder. */
    private static int book(String name, String url, int complete) {
        // addBook returns the new row's id, and the folder is named with that id's decimal text.
        int id = DBManager.getInstance().addBook(new ObjBook(name, 0, 0, url, complete));
        filehelper.make_book_dir(String.valueOf(id));
        return id;
    }

    private static void addCategory(String name) {
        // The idle() shows the edit-mode dialog before its add button is pressed. The prompt that
        // button opens holds an EditText as its view.
        idle();
        latestDialog().findViewById(R.id.addbutton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(ask).getView()).setText(name);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void answer(int button) {
        // Idling before makes sure the AlertDialog exists, and idling after runs the click's
        // effects.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static ListView list(Dialog dialog) {
        // The list is looked up after idle() on each call, so callers see it after pending
        // main-looper work has run.
        idle();
        return (ListView) dialog.findViewById(R.id.allcategory_list);
    }

    /** Names of the books the grid's adapter holds, in grid order. */
    private List<String> grid() {
        Adapter grid = ((GridView) icon(R.id.bookthum)).getAdapter();
        List<String> names = new ArrayList<>();
        // The adapter's items are GridInfo, and each one wraps its ObjBook.
        for (int i = 0; i < grid.getCount(); i++) names.add(((GridInfo) grid.getItem(i)).getBook().name);
        return names;
    }

    private static List<String> rows(ViewGroup list, int textId) {
        idle();
        List<String> texts = new ArrayList<>();
        // Only the rows laid out as children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void drag(ListView list, int from, int to) {
        // x is half the row width. With 50-pixel rows at tops 0, 50 and 100, drag(list, 0, 2)
        // presses at y 25 and moves and releases at y 125.
        View a = list.getChildAt(from), b = list.getChildAt(to);
        float x = a.getWidth() / 2f;
        send(list, MotionEvent.ACTION_DOWN, x, (a.getTop() + a.getBottom()) / 2f);
        send(list, MotionEvent.ACTION_MOVE, x, (b.getTop() + b.getBottom()) / 2f);
        send(list, MotionEvent.ACTION_UP, x, (b.getTop() + b.getBottom()) / 2f);
        idle();
    }

    private static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
