/*
 * With a subscription stored, opening french shows topic 4 locked and refuses to open it. Once
 * background work runs, downloadcomplete broadcasts arrive for french_04.xwf and then
 * french_05.xwf, and both rows unlock. A latch parked on AsyncTask.SERIAL_EXECUTOR holds back the
 * tasks queued behind it until countDown, which turns the network's timing into a step the test
 * controls. A second test shows that a stored subscription belongs to the current user id.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job 18: a subscribed channel fetches topics 4 and up from the server and unlocks them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SubscribedChannelTest {

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /**
     * Visibility of the lock icon on a row that is laid out in the list.
     */
    private static int lock(RecyclerView topics, int row) {
        return topics.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.topicImageViewLock).getVisibility();
    }

    @Test
    public void topicsFourAndUpArriveOneAfterAnotherAndUnlock() throws Exception {
        MainFrameActivity frame = TestApp.start();
        // reachable only after a purchase; test-only: stored as the purchase stores it
        UserDataClass.getInstance().SetSubbedToChannel("french", System.currentTimeMillis(), "token");
        List<String> arrived = new ArrayList<>();
        // Each downloadcomplete broadcast adds its file extra, so arrived lists the file names in
        // the order they came.
        LocalBroadcastManager.getInstance(frame).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                arrived.add(intent.getStringExtra("file"));
            }
        }, new IntentFilter("downloadcomplete"));
        // a slow network: background tasks wait until released, so nothing has arrived at first
        CountDownLatch network = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps everything queued
        // behind it waiting until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        TestApp.tapChannel(frame, "french");
        RecyclerView topics = frame.findViewById(R.id.selectTopicRecyclerView);
        assertEquals(View.VISIBLE, lock(topics, 3));
        // Tapping a topic that is still locked shows the setting-up alert instead of the topic
        // screen, and the left button closes it.
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 3);
        assertEquals("This topic is still being set up.", ((TextView) frame.findViewById(R.id.alertMainTextView)).getText().toString());
        frame.findViewById(R.id.alertButtonLeft).performClick();
        TestApp.idle(1000);

        // Opening the latch lets the queued work run, and waitFor polls until both files have
        // arrived.
        network.countDown();
        TestApp.waitFor(() -> arrived.size() == 2);
        TestApp.idle(500);
        assertEquals(Arrays.asList("french_04.xwf", "french_05.xwf"), arrived);
        assertEquals(View.GONE, lock(topics, 3));
        assertEquals(View.GONE, lock(topics, 4));
        // Topic 5's word file is now readable with 10 words, and tapping its row opens the topic
        // screen under its name.
        assertEquals(10, WordFileXWFClass.getInstance(null).GetNumWords("french", 5));
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 4);
        assertEquals("Numbers", ((TextView) frame.findViewById(R.id.topicMainNameTextView)).getText().toString());
    }

    @Test
    public void subscriptionStoredForOneUserDoesNotCountForAnother() throws Exception {
        TestApp.start();
        UserDataClass user = UserDataClass.getInstance();
        user.SetSubbedToChannel("french", System.currentTimeMillis(), "token");
        assertEquals(1, user.GetChannelSubStatus("french"));
        assertEquals(0, user.GetChannelSubStatus("german"));
        // After cp_userid changes, french reads 0 again, so the status counts only for the user id
        // it was saved under.
        user.SetPrefString("cp_userid", "ANDRanotheruserofthisdevice");
        assertEquals(0, user.GetChannelSubStatus("french"));
    }
}
