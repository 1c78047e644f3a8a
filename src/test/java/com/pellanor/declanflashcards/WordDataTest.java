package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Word data: each built-in channel reviews its own first topic's words (two are enough for both Chinese forms). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class WordDataTest {

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    private static String text(MainFrameActivity frame, int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private static void forward(MainFrameActivity frame, int steps) {
        for (int i = 0; i < steps; i++) {
            frame.findViewById(R.id.reviewForwardButton).performClick();
            TestApp.idle(500);
        }
    }

    @Test
    public void eachBuiltInChannelReviewsItsOwnWords() throws Exception {
        MainFrameActivity frame = TestApp.start();
        for (int pos = 0; pos < 14; pos++) {
            String ref = ChannelDataClass.getInstance(null).GetChannelAtIndex(pos).getAsString("ref");
            TestApp.tapRow(frame, R.id.selectLangaugeRecyclerView, pos);
            File third = new File(frame.getFilesDir(), ref + "/" + TopicsDataClass.getInstance(null).GetTopicForChannelAtID(ref, 3).getAsString("file"));
            TestApp.waitFor(() -> third.length() > 0); // the word files are copied in the background
            TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
            frame.findViewById(R.id.topicMainReviewButtonLayout).performClick();
            TestApp.idle(1000);

            for (int n = 0; n < 2; n++) { // the first two words of the learning list
                int index = ScoresDataClass.getInstance(null).GetLearningListIndexesArray(ref, 1).get(n);
                ContentValues w = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(ref, 1, index);
                String word = w.getAsString("word");
                if (ref.equals("chinese") || ref.equals("traditional")) {
                    word = word.split("_")[ref.equals("chinese") ? 0 : 1]; // "simplified_traditional"
                }
                if (ref.equals("hebrew")) {
                    word = word.replaceAll("\\p{Mn}", ""); // vowels hidden while the switch is off
                }
                assertEquals(ref, word, text(frame, R.id.reviewWordTextView));
                forward(frame, 2); // sound, then meaning
                assertEquals(ref, w.getAsString("meaning").replace(" [", "\n["), text(frame, R.id.reviewMeaningTextView));
                forward(frame, 1);
            }

            for (int level = 0; level < 3; level++) { // review -> topic -> topic list -> channels
                frame.findViewById(R.id.backImageButton).performClick();
                TestApp.idle(1000);
            }
        }
        Thread.sleep(500); // the bottom bar comes back on a timer
        TestApp.idle(500);
    }
}
