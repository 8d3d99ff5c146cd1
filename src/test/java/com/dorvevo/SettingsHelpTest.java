/*
 * Robolectric tests that drive the library screen's settings and help dialogs with clicks and
 * hand-built touch events, then check stored settings, view sizes, scroll offsets and started
 * intents. Each test starts through the shared base and usually dismisses the start-up dialog
 * first. startWithBooks adds two books, each with a directory, so there is something for the grid
 * to reload. The swipe and pinch helpers build MotionEvent sequences with fixed timing. assertPage
 * ties a help page's scroll offset to which indicator dot is disabled. Many checks idle the main
 * looper at chosen points, because grid reloads and page scrolls only land after queued work runs.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjSetting;
import com.dorvevo.helper.filehelper;
import com.dorvevo.helper.thumbsizehelper;
import com.dorvevo.progressHud.ProgressHUD;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Settings, help, and rotation with a dialog open. */
public class SettingsHelpTest extends LibraryTestBase {
    /**
     * The order matters: index i is both the value saved under the thumb key and the argument to
     * thumbsizehelper.getThumbSize, so button i can be checked against size i.
     */
    private static final int[] SIZE_BUTTONS = {R.id.small_text, R.id.medidum_text, R.id.large_text, R.id.custom_text};

    @Test
    public void settingSavesEachSizeAndGridTakesItOnClose() {
        startWithBooks();
        GridView grid = (GridView) icon(R.id.bookthum);
        touch(icon(R.id.setting));
        SelectSetting dialog = (SelectSetting) latestDialog();
        ImageView preview = dialog.findViewById(R.id.thum);
        // Runs from the last button down to index 0, so the loop ends on the smallest size, which
        // the grid checks after closing rely on.
        for (int i = 3; i >= 0; i--) {
            dialog.findViewById(SIZE_BUTTONS[i]).performClick();
            Point size = thumbsizehelper.getThumbSize(i);
            // Each click stores its index as a string at once, before the dialog closes.
            assertEquals(String.valueOf(i), thumbSetting());
            assertEquals(size.x, preview.getLayoutParams().width);
            assertEquals(size.y, preview.getLayoutParams().height);
        }
        // Two books exist, but the grid adapter stays empty while the dialog is open; it fills
        // only after the back button and an idle.
        assertEquals("grid not reloaded while the dialog is open", 0, grid.getAdapter().getCount());
        dialog.findViewById(R.id.backbutton).performClick();
        idle();
        Point small = thumbsizehelper.getThumbSize(0);
        assertEquals(2, grid.getAdapter().getCount());
        // The column width is the thumb width plus 20, and the cover is the thumb width times 0.8
        // cast to int; a 150-wide thumb gives 170 and 120.
        assertEquals(small.x + 20, grid.getRequestedColumnWidth());
        assertEquals(small.x, grid.getChildAt(0).getWidth());
        assertEquals("the cover takes 80% of the thumb", (int) (small.x * 0.8), grid.getChildAt(0).findViewById(R.id.grid_imageItem).getWidth());

        touch(icon(R.id.setting));
        // Reopening shows the saved size in the title, here the smallest one, chosen last in the
        // loop.
        assertEquals("Thumbnail size: 150 x 150", ((TextView) latestDialog().findViewById(R.id.setting_title)).getText().toString());
    }

    @Test
    public void settingPreviewDragsAndPinchZooms() {
        start();
        latestDialog().dismiss();
        touch(icon(R.id.setting));
        ImageView preview = latestDialog().findViewById(R.id.thum);
        // Copy of the preview matrix before any touch; both the drag and the zoom are measured
        // against it.
        float[] before = values(preview.getImageMatrix());
        long t = SystemClock.uptimeMillis();
        // A drag from (50,50) to (80,90) should add 30 to the x translation and 40 to the y
        // translation and leave the scale unchanged.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 90, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 80, 90, 0));
        float[] dragged = values(preview.getImageMatrix());
        assertEquals(before[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 40, dragged[Matrix.MTRANS_Y], 0.01);
        assertEquals(before[Matrix.MSCALE_X], dragged[Matrix.MSCALE_X], 0.001);

        // The first finger sits at x 100, the second goes down at 140 (40 apart), then moves to
        // 180 (80 apart); the distance doubles, so the scale should double.
        preview.dispatchTouchEvent(pinch(t + 100, MotionEvent.ACTION_DOWN, 100, 0));
        // Putting pointer index 1 into the action bits marks this down event as the second
        // finger's.
        preview.dispatchTouchEvent(pinch(t + 110, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140));
        preview.dispatchTouchEvent(pinch(t + 120, MotionEvent.ACTION_MOVE, 100, 180));
        assertEquals(2 * before[Matrix.MSCALE_X], values(preview.getImageMatrix())[Matrix.MSCALE_X], 0.001);
    }

    @Test
    public void helpPagesFollowIndicatorTapsAndSwipes() {
        start();
        latestDialog().dismiss();
        touch(icon(R.id.help));
        Dialog help = latestDialog();
        assertTrue(help instanceof SelectHelp);
        assertEquals("V: 1.1.0", ((TextView) help.findViewById(R.id.help_version)).getText().toString());
        View pages = help.findViewById(R.id.ScrollLayout);
        LinearLayout dots = help.findViewById(R.id.llayout);
        assertPage(pages, dots, 0);

        // Tapping the third dot moves to page 2; the looper runs for a second so the scroll can
        // finish before the check.
        dots.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertPage(pages, dots, 2);

        // A quick 200-pixel drag to the right in 40 ms goes back one page, from 2 to 1.
        swipe(pages, 50, 250, 40);
        assertPage(pages, dots, 1);
    }

    /** Swipes past the last page, slow drags over and under half a page. */
    @Test
    public void helpSwipeEdgesAndSlowDrags() {
        start();
        latestDialog().dismiss();
        touch(icon(R.id.help));
        View pages = latestDialog().findViewById(R.id.ScrollLayout);
        LinearLayout dots = latestDialog().findViewById(R.id.llayout);
        int width = pages.getWidth();
        // A quick drag to the left from page 0 lands on page 1.
        swipe(pages, 250, 50, 40);
        assertPage(pages, dots, 1);
        // A slow three-second drag to the left by half a page plus 20 still turns the page,
        // because the distance passes the halfway point.
        swipe(pages, 290, 290 - width / 2 - 20, 3000);
        assertPage(pages, dots, 2);
        // From page 2 a further quick drag to the left leaves the scroll where it is.
        swipe(pages, 250, 50, 40);
        assertPage(pages, dots, 2);
        // A slow drag to the right by half a page minus 20 falls short of halfway and snaps back
        // to page 2.
        swipe(pages, 50, 50 + width / 2 - 20, 3000);
        assertPage(pages, dots, 2);
    }

    @Test
    public void captureLogShowsBusyWritesLogAndOffersEmail() throws Exception {
        start();
        latestDialog().dismiss();
        touch(icon(R.id.help));
        latestDialog().findViewById(R.id.captureLog).performClick();
        // After idling, the busy indicator is the latest dialog and still showing; the chooser
        // comes later, so nextStarted polls for it.
        idle();
        Dialog busy = latestDialog();
        assertTrue(busy instanceof ProgressHUD && busy.isShowing());
        Intent chooser = nextStarted();
        // By the time the chooser has started, the busy indicator is closed.
        assertFalse(busy.isShowing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File log = new File(activity.getExternalFilesDir(null), "iCreateApp.log");
        assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The log file must exist and contain the header line, read back as UTF-8.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("------ iCreateApp Internal Log ------"));
    }

    /** A log that can't be written: the failure alert shows and the e-mail is still offered; taps while busy start nothing. */
    @Test
    public void captureLogFailureAlertsAndBusyIgnoresTaps() throws Exception {
        start();
        latestDialog().dismiss();
        // A directory made at the log file's path means the log file itself can't be written.
        assertTrue(new File(activity.getExternalFilesDir(null), "iCreateApp.log").mkdirs());
        touch(icon(R.id.help));
        View capture = latestDialog().findViewById(R.id.captureLog);
        capture.performClick();
        idle();
        Dialog busy = latestDialog();
        // A second tap while busy opens no new dialog, as the assertSame checks.
        capture.performClick();
        idle();
        assertSame(busy, latestDialog());
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Fail to capture log.", Shadows.shadowOf(alert).getMessage().toString());
        // Waits and idles again so that any late work from the second tap could start an activity;
        // none may.
        Thread.sleep(200);
        idle();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "large")
    public void rotationKeepsDialogsFittedAndReloadsGrid() {
        startWithBooks();
        GridView grid = (GridView) icon(R.id.bookthum);
        touch(icon(R.id.setting));
        Dialog setting = latestDialog();
        // With the large qualifier, rotating keeps the setting dialog showing and sizes its window
        // to 640 wide.
        rotate("+land");
        assertTrue(setting.isShowing());
        assertEquals(640, setting.getWindow().getAttributes().width);
        assertEquals(640, setting.getWindow().getDecorView().getWidth());
        // The grid reload after rotation is delayed and fills only once the looper has run for a
        // second.
        assertEquals("grid reload waits", 0, grid.getAdapter().getCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, grid.getChildCount());

        setting.dismiss();
        touch(icon(R.id.help));
        Dialog help = latestDialog();
        rotate("+port");
        assertTrue(help.isShowing());
        // After rotating back to portrait, the help dialog's window is 480 wide.
        assertEquals(480, help.getWindow().getDecorView().getWidth());
    }

    /**
     * The grid tests expect exactly these two books; each also gets a directory named by its new
     * id.
     */
    private void startWithBooks() {
        start();
        latestDialog().dismiss();
        DBManager mgr = DBManager.getInstance();
        for (int i = 1; i <= 2; i++) {
            int id = mgr.addBook(new ObjBook("Book " + i, 0, 0, "http://127.0.0.1/book" + i, 1));
            filehelper.make_book_dir(String.valueOf(id));
        }
    }

    /**
     * Sets new resource qualifiers, passes a copy of the resulting configuration to the activity
     * controller, then idles so the queued work runs.
     */
    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        idle();
    }

    /**
     * Searches all settings rows for the thumb key; returns null when there is none.
     */
    private static String thumbSetting() {
        for (ObjSetting setting : DBManager.getInstance().querySettings()) {
            if ("thumb".equals(setting.key)) return setting.value;
        }
        return null;
    }

    /**
     * Waits until a started activity is recorded, then takes it off the queue so later checks see
     * only newer starts.
     */
    private Intent nextStarted() throws InterruptedException {
        waitFor("e-mail chooser", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Page p is showing when scrollX equals p times the width of the pages view; its dot is
     * disabled and every other dot enabled.
     */
    private static void assertPage(View pages, LinearLayout dots, int page) {
        assertEquals(page * pages.getWidth(), pages.getScrollX());
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals("dot " + i, i != page, dots.getChildAt(i).isEnabled());
        }
    }

    /** One finger across the pages from x to x, taking ms milliseconds. */
    private static void swipe(View pages, float from, float to, long ms) {
        // All events share one down time. For example, 50 to 250 in 40 ms gives moves at x 100,
        // 150, 200 and 250, 10 ms apart; the looper then runs so the settle scroll finishes.
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int step = 1; step <= 4; step++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * step / 4, MotionEvent.ACTION_MOVE, from + (to - from) * step / 4, 100, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, to, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A second finger at x2 (none when 0) beside the first at x1, on one line. */
    private static MotionEvent pinch(long t, int action, float x1, float x2) {
        // When x2 is 0, only one pointer is built, which makes a plain one-finger event; otherwise
        // there are pointers with ids 0 and 1, both at y 100.
        int count = x2 == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Returns the nine matrix entries, indexed by Matrix constants such as MTRANS_X and MSCALE_X.
     */
    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }
}
