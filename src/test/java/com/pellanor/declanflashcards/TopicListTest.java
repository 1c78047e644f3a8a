/*
 * Checks what opening a channel without a subscription does. The test first writes progress for
 * two German topics straight into the scores singleton, then taps the German tile through TestApp.
 * It then checks the header, the five topic rows, the action the server last recorded for this
 * user, and the copied word files of the free topics. Progress must be written before openChannel
 * so the rows built on opening reflect it. The server action and the file copies are polled with
 * TestApp.waitFor rather than assumed to be done.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Opening a channel: its topic list, the server told, the free topics' word files copied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TopicListTest {

    /**
     * TestApp.start creates the server only when TestApp.server is null, and stopServer sets it
     * back to null, so each test gets its own server even when the one before it failed.
     */
    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void openUnsubscribedChannel() throws Exception {
        MainFrameActivity frame = TestApp.start();
        // progress made earlier: all of Food and two of the seven Colours words known
        TopicsDataClass.getInstance(null).SetupForChannel("german");
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        // Each topic is set up in the scores before its words are marked; topic 3 has seven words
        // and gets two completed (indexes 0 and 5), so 2 of 7 is about 28.6%, which the row shows
        // as "28%".
        scores.SetupForTopic("german", 2);
        for (int i = 0; i < 8; i++) scores.SetAllCompleted("german", 2, i);
        scores.SetupForTopic("german", 3);
        scores.SetAllCompleted("german", 3, 0);
        scores.SetAllCompleted("german", 3, 5);

        TestApp.openChannel(frame, "german");

        assertEquals("German", text(frame.findViewById(R.id.mainFrameTitleTextView)));
        assertEquals("98 Topics : 2,400 Words", text(frame.findViewById(R.id.mainFrameSubTitleTextView)));
        RecyclerView list = frame.findViewById(R.id.selectTopicRecyclerView);
        // The channel offers five topics here, so the list must hold exactly five rows.
        assertEquals(5, list.getAdapter().getItemCount());
        String[] names = {"Greetings", "Food", "Colours", "Family", "Numbers"};
        String[] progress = {"12 words : 0% complete", "Topic completed", "7 words : 28% complete", "8 words : 0% complete", "10 words : 0% complete"};
        for (int i = 0; i < 5; i++) {
            // A RecyclerView only has holders for rows it has laid out, so each row is scrolled to
            // and the looper idled before findViewHolderForAdapterPosition, which would otherwise
            // return null.
            list.scrollToPosition(i);
            TestApp.idle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], text(row.findViewById(R.id.topicNameTextView)));
            assertEquals(progress[i], text(row.findViewById(R.id.topicScoreTextView)));
            // The first three topics (Greetings, Food, Colours) show no lock and the last two do;
            // the topic name is the failure message so a wrong row is easy to spot.
            assertEquals(names[i], i < 3 ? View.GONE : View.VISIBLE, row.findViewById(R.id.topicImageViewLock).getVisibility());
            assertNotNull(((ImageView) row.findViewById(R.id.topicImageViewFlag)).getDrawable());
        }

        // The server keys its last action by the user id kept in preferences; waitFor re-runs the
        // main looper until that action arrives, or throws after ten seconds.
        String userid = UserDataClass.getInstance().GetPrefString("cp_userid");
        TestApp.waitFor(() -> "selectedlanguage=german".equals(TestApp.server.lastAction(userid)));

        // Raw resources in topic order, so topic n's original is raw[n - 1].
        int[] raw = {R.raw.german_01, R.raw.german_02, R.raw.german_03};
        for (int topic = 1; topic <= 3; topic++) {
            File copy = new File(frame.getFilesDir(), "german/german_0" + topic + ".xwf");
            try (InputStream in = frame.getResources().openRawResource(raw[topic - 1])) {
                byte[] expected = in.readAllBytes();
                // Waiting on the length first keeps a half-written copy from being compared byte
                // for byte.
                TestApp.waitFor(() -> copy.length() == expected.length);
                assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
            }
        }
        // Topic 4 is locked, so its file must not be copied.
        assertFalse(new File(frame.getFilesDir(), "german/german_04.xwf").exists());
    }
}
