package com.pellanor.declanflashcards;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.AppServerStub;

/**
 * Test helper: starts the app as its host does (MainActivity, then the MainFrameActivity the
 * splash asks for), with the app server stand-in running, and drives its lists.
 */
final class TestApp {

    static AppServerStub server;

    private TestApp() {
    }

    /**
     * The app's singletons outlive a test in one JVM: drop them so each test starts fresh, once the
     * app's background work (AsyncTask's serial queue) is done, else it makes one with no context.
     */
    static void reset() throws Exception {
        drain();
        for (Class<?> c : new Class<?>[] {UserDataClass.class, ChannelDataClass.class, TopicsDataClass.class,
                ScoresDataClass.class, WordFileXWFClass.class, InAppPurchaseClass.class, _GlobalVariables.class,
                MiscClass.class, ServerStuffClass.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static AppServerStub server() throws Exception {
        if (server == null) {
            server = AppServerStub.start(System.getProperty("appserver.keystore"), "changeit", System.getProperty("appserver.data"));
        }
        return server;
    }

    static void stopServer() {
        server.stop();
        server = null;
    }

    /** Starts the app from its launcher activity and returns the main frame. */
    static MainFrameActivity start() throws Exception {
        reset();
        server();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainFrameActivity frame = Robolectric.buildActivity(MainFrameActivity.class, next).setup().get();
        idle(1000);
        return frame;
    }

    /** Recreates the main frame as a rotation does and returns the new one. */
    static MainFrameActivity rotate(MainFrameActivity frame) {
        ActivityController<MainFrameActivity> controller = ReflectionHelpers.getField(shadowOf(frame), "controller");
        controller.recreate();
        idle(1000);
        return controller.get();
    }

    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Waits until the work queued so far on AsyncTask's serial queue (the app's background work) has run. */
    static void drain() throws InterruptedException {
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.execute(queued::countDown);
        queued.await(10, TimeUnit.SECONDS);
    }

    /**
     * Puts in thrown[0] an uncaught exception of the app's own code. Others may end there too: an
     * earlier test's HTTPS connections to the stand-in once gave an "ssl == null" there.
     */
    static void catchAppCrashes(Throwable[] thrown) {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().startsWith("com.pellanor.declanflashcards.")) thrown[0] = e;
            }
        });
    }

    /** Taps the channel tile of this ref, then waits for the topic list's word files to be copied. */
    static void openChannel(MainFrameActivity frame, String ref) throws InterruptedException {
        tapChannel(frame, ref);
        drain();
    }

    /** Taps the channel tile of this ref on the channel list. */
    static void tapChannel(MainFrameActivity frame, String ref) {
        int pos = 0;
        while (!ChannelDataClass.getInstance(null).GetChannelAtIndex(pos).getAsString("ref").equals(ref)) pos++;
        tapRow(frame, R.id.selectLangaugeRecyclerView, pos);
    }

    /** The one answer row of an exercise (<prefix>ExerciseTextView0..4) that shows this text. */
    static int rowShowing(MainFrameActivity frame, String prefix, String text) throws Exception {
        int found = -1;
        for (int r = 0; r < 5; r++) {
            if (((TextView) frame.findViewById(R.id.class.getField(prefix + "ExerciseTextView" + r).getInt(null))).getText().toString().equals(text)) {
                assertEquals("one row with " + text, -1, found);
                found = r;
            }
        }
        assertNotEquals(-1, found);
        return found;
    }

    /** Taps the row at this position of a list, scrolling it into view first. */
    static View tapRow(MainFrameActivity frame, int listId, int position) {
        RecyclerView list = frame.findViewById(listId);
        list.scrollToPosition(position);
        idle(100);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        idle(1000);
        return row;
    }
}
