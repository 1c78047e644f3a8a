/*
 * Drives French topic 1 (Greetings, 12 words) through its topic screen. The screen is checked in
 * its fresh state, then after scores are written straight into ScoresDataClass and the screen is
 * reopened with back and a tap so it rebuilds from stored data. The second test completes all
 * twelve words, archives the topic, rotates the frame, and resets the topic. Every helper reads
 * the shared frame field, so openFrench has to run first in each test.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A free topic's screen (counts, progress, buttons) and its complete panel (Reset, Archive). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TopicMainTest {

    /**
     * CIRCLES and BUTTONS line up by index: 0 is the review, 1 to 4 are the exercises, and the
     * loops use one index b for both.
     */
    private static final int[] CIRCLES = {R.id.topicMainReviewCircle, R.id.topicMainExOneCircle, R.id.topicMainExTwoCircle, R.id.topicMainExThreeCircle, R.id.topicMainExFourCircle};
    private static final int[] BUTTONS = {R.id.topicMainReviewButtonLayout, R.id.topicMainEx1ButtonLayout, R.id.topicMainEx2ButtonLayout, R.id.topicMainEx3ButtonLayout, R.id.topicMainEx4ButtonLayout};

    /**
     * Set by openFrench, and replaced by the recreated frame after a rotation.
     */
    private MainFrameActivity frame;
    /**
     * Looked up on each call because TestApp.reset nulls the singleton's static instance field at
     * every start, so a stored reference could outlive its test.
     */
    private static ScoresDataClass scores() { return ScoresDataClass.getInstance(null); }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    private String text(int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private void openFrench() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, "french");
    }

    /**
     * Idling lets the screen change finish before the next lookup.
     */
    private void back() {
        frame.findViewById(R.id.backImageButton).performClick();
        TestApp.idle(1000);
    }

    /**
     * The row is scrolled into view and the looper idled so its view holder exists before it is
     * read.
     */
    private String rowText(int position, int id) {
        RecyclerView list = frame.findViewById(R.id.selectTopicRecyclerView);
        list.scrollToPosition(position);
        TestApp.idle(100);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Compares pixels with the grey drawable's bitmap via sameAs; this only works while the
     * circle's background is a BitmapDrawable, and any other type throws ClassCastException.
     */
    private boolean grey(int circle) {
        Bitmap shown = ((BitmapDrawable) frame.findViewById(circle).getBackground()).getBitmap();
        return shown.sameAs(((BitmapDrawable) frame.getDrawable(R.drawable.topic_button_gray)).getBitmap());
    }

    @Test
    public void freeTopicShowsCountsProgressAndButtons() throws Exception {
        openFrench();
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        assertEquals("Current Topic", text(R.id.mainFrameTitleTextView));
        assertEquals("Greetings", text(R.id.mainFrameSubTitleTextView));
        assertEquals("Greetings", text(R.id.topicMainNameTextView));
        // Of the 12 words in the topic, 10 start on the learning list and none are completed.
        assertEquals("12 words", text(R.id.topicMainNumberTextView));
        assertEquals("10 words", text(R.id.topicMainLearningListTextView));
        assertEquals("0 words", text(R.id.topicMainCompletedTextView));
        for (int b = 0; b < 5; b++) {
            // Fresh, each of the five circles shows the learning-list count of 10, and no button
            // is greyed.
            assertEquals("10", text(CIRCLES[b]));
            assertTrue(frame.findViewById(BUTTONS[b]).isEnabled());
            assertFalse(grey(CIRCLES[b]));
        }

        // every word right in the word exercise, and the first listed word right in all four
        List<Integer> listed = scores().GetLearningListIndexesArray("french", 1);
        // Exercise index 0 is the first exercise button; this marks all 12 words right there, and
        // the next line adds indexes 1 to 3 for the first listed word only, so that word alone is
        // right in all four.
        for (int word = 0; word < 12; word++) scores().SetScoreWordIndexesForExercise("french", 1, word, 0, 1);
        for (int ex = 1; ex < 4; ex++) scores().SetScoreWordIndexesForExercise("french", 1, listed.get(0), ex, 1);
        // The audit moves the fully right word off the learning list. Back and a tap again rebuild
        // the screen from the new scores.
        scores().AuditLearningListForChanneAndTopicID("french", 1);
        back();
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);

        // 12 words minus 1 completed leaves 11; 10 are on the list and 1 waits, which the bar
        // below checks.
        assertEquals("10 words", text(R.id.topicMainLearningListTextView));
        assertEquals("1 words", text(R.id.topicMainCompletedTextView));
        // The review circle still counts the 10 listed words. Exercise one shows 0 since every
        // word is right there. Exercises two to four show 10 because the word refilled into the
        // list has no scores for them.
        String[] counts = {"10", "0", "10", "10", "10"};
        for (int b = 0; b < 5; b++) {
            assertEquals(counts[b], text(CIRCLES[b]));
            // Only button 1, whose count is 0, is disabled and greyed.
            assertEquals(b != 1, frame.findViewById(BUTTONS[b]).isEnabled());
            assertEquals(b == 1, grey(CIRCLES[b]));
        }
        // the bar: 1 of 12 completed (green), 10 of 12 on the learning list (red), 1 of 12 waiting (grey)
        View bar = frame.findViewById(R.id.topicmainProgressView);
        // The bar is drawn into a bitmap and sampled on its middle row. Green covers 1/12 (about
        // 0.083) of the width, so w/16 (0.0625) is green. Red runs to 11/12 (about 0.917), so 3/16
        // and 13/16 are red. 15/16 (0.9375) falls in the grey part.
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        int y = bar.getHeight() / 2, w = bar.getWidth();
        assertEquals(Color.parseColor("#40cc40"), drawn.getPixel(w / 16, y));
        assertEquals(Color.parseColor("#fe0000"), drawn.getPixel(w * 3 / 16, y));
        assertEquals(Color.parseColor("#fe0000"), drawn.getPixel(w * 13 / 16, y));
        assertEquals(Color.parseColor("#cccccc"), drawn.getPixel(w * 15 / 16, y));
    }

    @Test
    public void completedTopicCanBeArchivedAndReset() throws Exception {
        openFrench();
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        // All twelve completed, so after the audit the learning list is empty and the topic list
        // reads "Topic completed".
        for (int word = 0; word < 12; word++) scores().SetAllCompleted("french", 1, word);
        scores().AuditLearningListForChanneAndTopicID("french", 1);
        back();
        assertEquals("Topic completed", rowText(0, R.id.topicScoreTextView));

        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        assertEquals("0 words", text(R.id.topicMainLearningListTextView));
        assertEquals("12 words", text(R.id.topicMainCompletedTextView));
        // With nothing on the learning list the review button is off, and the complete panel shows
        // instead.
        assertFalse(frame.findViewById(R.id.topicMainReviewButtonLayout).isEnabled());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.topicCompleteConstraintLayout).getVisibility());
        frame.findViewById(R.id.detailCompleteAchiveButton).performClick();
        TestApp.idle(1000);

        // back on the topic list, the topic moved to the end
        assertEquals("French", text(R.id.mainFrameTitleTextView));
        // Archiving moves the topic to the last of the five rows, so Food moves up to position 0.
        assertEquals("Food", rowText(0, R.id.topicNameTextView));
        assertEquals("Greetings", rowText(4, R.id.topicNameTextView));
        assertEquals("Completed & Archived", rowText(4, R.id.topicScoreTextView));

        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 4);
        // turned, the screen holds one complete panel that answers, and the old frame lets go of its receiver
        MainFrameActivity old = frame;
        // TestApp.rotate recreates the activity through its controller; the old frame object stays
        // only for the receiver check.
        frame = TestApp.rotate(frame);
        // Exactly one child means the recreated frame did not stack a second complete panel on the
        // one it restored.
        assertEquals(1, ((ViewGroup) frame.findViewById(R.id.topicDetailsFramelayout)).getChildCount());
        // LocalBroadcastManager's private receiver map is keyed by registered receivers; the old
        // frame's receiver must be gone from it after recreation.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(frame), "mReceivers");
        assertFalse(receivers.containsKey(ReflectionHelpers.getField(old, "ExerciseDoneReceiver")));
        assertEquals("Greetings", text(R.id.topicMainNameTextView));
        // An archived topic cannot be archived again, so its Archive button is hidden while Reset
        // stays.
        assertEquals(View.INVISIBLE, frame.findViewById(R.id.detailCompleteAchiveButton).getVisibility());
        frame.findViewById(R.id.detailCompleteResetButton).performClick();
        TestApp.idle(1000);

        // Reset puts the first ten of the twelve word indexes back on the learning list and clears
        // every completion.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), scores().GetLearningListIndexesArray("french", 1));
        assertEquals(0, scores().GetNumCompleted("french", 1));
        assertEquals(View.GONE, frame.findViewById(R.id.topicCompleteConstraintLayout).getVisibility());
        assertEquals("10 words", text(R.id.topicMainLearningListTextView));
        assertEquals("0 words", text(R.id.topicMainCompletedTextView));
        assertEquals("10", text(R.id.topicMainReviewCircle));
        assertTrue(frame.findViewById(R.id.topicMainReviewButtonLayout).isEnabled());
        back();
        // After the reset the topic is no longer archived and returns to position 0 with its fresh
        // progress text.
        assertEquals("Greetings", rowText(0, R.id.topicNameTextView));
        assertEquals("12 words : 0% complete", rowText(0, R.id.topicScoreTextView));
    }
}
