package com.dorvevo;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvevo.db.DBManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the program as a user does: a fresh process (the singletons the program keeps are
 * cleared, as its own killProcess on exit would), external storage mounted, DorveVoActivity
 * started, menus opened by touching their icons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    protected ActivityController<DorveVoActivity> controller;
    protected DorveVoActivity activity;
    private HttpServer site;
    /** A GET of this path on the book site loses its connection: before any answer, or partway
     *  through the body when dropMidBody is set. */
    protected String dropPath;
    protected boolean dropMidBody;

    @Before
    public void freshProcess() throws Exception {
        setStatic(DBManager.class, "instance", null);
        setStatic(MessageQueue.class, "instance", new MessageQueue());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The process ends and the program starts again. */
    protected void restart() throws Exception {
        controller.pause().stop().destroy();
        freshProcess();
        start();
    }

    /** Leaves the program, so its page server stops and frees its port. */
    @After
    public void leave() {
        if (site != null) site.stop(0);
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    protected DorveVoActivity start() {
        controller = Robolectric.buildActivity(DorveVoActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The menu icons and list rows act on touch (ACTION_DOWN), not on click. */
    protected void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        idle();
    }

    protected View icon(int id) {
        return activity.findViewById(id);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the program's worker threads run while the main looper handles what they post. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Serves stubs/book-site on loopback, as a web site hosts a book; returns its address. */
    protected String serveBookSite() throws Exception {
        File root = new File("stubs/book-site");
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals(dropPath) && "GET".equals(exchange.getRequestMethod())) {
                if (dropMidBody) {
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(new byte[16]);
                    exchange.getResponseBody().flush();
                }
                throw new java.io.IOException("connection lost");
            }
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : file.length());
                if (!"HEAD".equals(exchange.getRequestMethod())) Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        });
        site.start();
        return "http://127.0.0.1:" + site.getAddress().getPort();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
