package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A subscribed channel downloads its topics 4 and up; a topic whose file fails stays locked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class WordFileDownloadTest {

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    @Test
    public void failedDownloadLeavesTopicLocked() throws Exception {
        MainFrameActivity frame = TestApp.start();
        UserDataClass.getInstance().SetSubbedToChannel("french", System.currentTimeMillis(), "token");
        TopicsDataClass topics = TopicsDataClass.getInstance(null);
        topics.SetupForChannel("french");
        // the server has no such word file
        topics.getWritableDatabase().execSQL("UPDATE french_table SET file = 'french_missing.xwf' WHERE id = 4");

        TestApp.openChannel(frame, "french"); // the topic list starts the downloads
        // downloads run one after another on the tasks' serial executor: wait until topic 4's has run
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        TestApp.idle(500);

        assertEquals(0, topics.GetDownloadStatusForID("french", 4));
        RecyclerView list = frame.findViewById(R.id.selectTopicRecyclerView);
        list.scrollToPosition(3);
        TestApp.idle(100);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.topicImageViewLock).getVisibility());
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 3);
        assertEquals("This topic is still being set up.", ((TextView) frame.findViewById(R.id.alertMainTextView)).getText().toString());
    }
}
