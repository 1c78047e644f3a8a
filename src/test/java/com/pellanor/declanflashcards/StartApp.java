/*
 * Orders the start so that each step's input exists. The server runs before any activity is built,
 * the splash gets 1.6 seconds of looper time before its next intent is read, and that intent is
 * used to build the frame. The results go to standard output and a PNG file rather than into
 * asserts, and the finally block stops the server even if a step throws.
 */
package com.pellanor.declanflashcards;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.AppServerStub;

/**
 * The start example: does the host's part and no more. It starts the app server stand-in, starts
 * MainActivity, lets the splash run, starts the MainFrameActivity the splash asks for, prints the
 * title, subtitle and channel names, and writes target/start-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServerStub server = AppServerStub.start(System.getProperty("appserver.keystore"), "changeit", System.getProperty("appserver.data"));
        try {
            // Every media source reports a 500 ms duration with no preparation delay, so sounds
            // played during start can finish.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));

            MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The idle lets the splash's delayed work run, so getNextStartedActivity has an intent
            // to return.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
            Intent next = shadowOf(splash).getNextStartedActivity();

            MainFrameActivity frame = Robolectric.buildActivity(MainFrameActivity.class, next).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

            System.out.println(((TextView) frame.findViewById(R.id.mainFrameTitleTextView)).getText());
            System.out.println(((TextView) frame.findViewById(R.id.mainFrameSubTitleTextView)).getText());
            RecyclerView channels = frame.findViewById(R.id.selectLangaugeRecyclerView);
            // getChildCount counts only the rows laid out on screen, not every channel in the
            // adapter.
            for (int i = 0; i < channels.getChildCount(); i++) {
                System.out.println(((TextView) channels.getChildAt(i).findViewById(R.id.textViewName)).getText());
            }

            View screen = frame.getWindow().getDecorView();
            // The bitmap matches the decor view's size, and draw paints the whole window into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
