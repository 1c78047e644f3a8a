/*
 * Tests the word exercise of French topic 1, reached through the channel list, the topic screen
 * and exercise button 1. Before that button is tapped, open marks every listed word right in
 * exercise index 1, so the tests can see whether an answer keeps or clears that score. The shown
 * word is found by matching screen text against the topic file, and the right answer row by its
 * meaning through TestApp.rowShowing. Feedback is read by reflection from private fields of the
 * feedback bar's newest child. Media players are gathered through ShadowMediaPlayer's create
 * listener to check which ones reach END.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The word exercise (button 1): pick the meaning of the shown word. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class WordExerciseTest {

    /**
     * All lookups use this channel and topic id 1.
     */
    private static final String CHANNEL = "french";
    /**
     * Set by open; it stays null if start failed, which stop checks for.
     */
    private MainFrameActivity frame;

    @After
    public void stop() {
        TestApp.stopServer();
        // a test that fails early must not leave its auto-progress timer to fire into the next one
        Object shown = frame == null ? null : frame.getSupportFragmentManager().findFragmentById(R.id.holderFrameLayout);
        // The instanceof check is also false when no fragment is shown, so a null fragment is
        // never dereferenced.
        if (shown instanceof ExerciseWordFragment && ((ExerciseWordFragment) shown).autoProgressTimer != null) ((ExerciseWordFragment) shown).autoProgressTimer.cancel();
    }

    @Test
    public void correctAnswerScoresTicksAndMovesOn() throws Exception {
        open();
        // The create listener only sees players made after this point. The first word's player
        // already exists, so it is read from the fragment's private mediaPlayer field and put at
        // index 0.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        players.add(Shadow.extract(field(frame.getSupportFragmentManager().findFragmentById(R.id.holderFrameLayout), "mediaPlayer")));
        int words = ScoresDataClass.getInstance(null).GetLearningListSize(CHANNEL, 1);
        // The counter reads "- Word n of total -", where total is the learning-list size.
        assertEquals("- Word 1 of " + words + " -", text(R.id.wordWordOfTextView));
        int word = shownWord();
        row(rightRow(word)).performClick();
        TestApp.idle(500);

        assertEquals("#00cc00 Correct! Progressing...", feedback());
        // Index 0, the word exercise, becomes 1 from this answer; index 1 keeps the 1 that open
        // set.
        assertArrayEquals(new int[] {1, 1, 0, 0}, ScoresDataClass.getInstance(null).GetScoresForWord(CHANNEL, 1, word));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.wordExWordTickImageView).getVisibility());
        assertFalse(frame.findViewById(R.id.wordAnswerButton).isEnabled());

        // after about two seconds the next word comes by itself, with its own ticks
        TestApp.waitFor(() -> text(R.id.wordWordOfTextView).equals("- Word 2 of " + words + " -"));
        // The counter check alone would pass even if the same word were shown again, so the word
        // itself is compared too.
        assertNotEquals(word, shownWord());
        assertEquals(View.GONE, frame.findViewById(R.id.wordExWordTickImageView).getVisibility());
        assertTrue(frame.findViewById(R.id.wordAnswerButton).isEnabled());
        // the first word's player and the answer's sound are let go; the second word's player stays
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void wrongAnswerWipesRevealAndSummary() throws Exception {
        open();
        int words = ScoresDataClass.getInstance(null).GetLearningListSize(CHANNEL, 1);
        int word = shownWord();
        int right = rightRow(word);
        // The next row round the five always differs from the right one; for example, right 4
        // gives wrong 0.
        int wrong = (right + 1) % 5;
        row(wrong).performClick();
        TestApp.idle(500);
        assertEquals("#dd0000 Incorrect. Tap 'Next'...", feedback());
        // A wrong pick clears the word exercise and also the index 1 score that open set, leaving
        // all four at 0.
        assertArrayEquals(new int[] {0, 0, 0, 0}, ScoresDataClass.getInstance(null).GetScoresForWord(CHANNEL, 1, word));
        assertEquals(View.GONE, frame.findViewById(R.id.wordExMeaningTickImageView).getVisibility());
        // The picked row's dot must match dot_red pixel for pixel.
        assertTrue(((BitmapDrawable) ((ImageView) frame.findViewById(id("wordExerciseImageView" + wrong))).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(frame.getResources(), R.mipmap.dot_red)));
        // After a wrong pick the right row keeps full opacity; it is not dimmed.
        assertEquals(1f, row(right).getAlpha(), 0.01f);

        // Answer on the next word shows the right row and scores nothing
        frame.findViewById(R.id.wordNextButton).performClick();
        TestApp.idle(500);
        word = shownWord();
        right = rightRow(word);
        frame.findViewById(R.id.wordAnswerButton).performClick();
        TestApp.idle(500);
        // Answer reveals the right row without scoring: the word exercise stays 0 and index 1
        // keeps its 1.
        assertEquals("#ff9933 Tap 'Next' to progress...", feedback());
        for (int r = 0; r < 5; r++) {
            // Only the right row stays at full opacity; the other four are dimmed to 0.3.
            assertEquals(r == right ? 1f : 0.3f, row(r).getAlpha(), 0.01f);
        }
        assertArrayEquals(new int[] {0, 1, 0, 0}, ScoresDataClass.getInstance(null).GetScoresForWord(CHANNEL, 1, word));

        // Next to the last word, which reads Done; a right answer there ends with the summary
        for (int w = 3; w <= words; w++) {
            // The test is on word 2, and each Next moves one word, so words - 2 taps reach the
            // last; for example, with 10 words, w runs 3 to 10, which is 8 taps, and 2 + 8 = 10.
            frame.findViewById(R.id.wordNextButton).performClick();
            TestApp.idle(300);
        }
        assertEquals("- Word " + words + " of " + words + " -", text(R.id.wordWordOfTextView));
        // On the last word the Next button reads Done.
        assertEquals("Done", ((Button) frame.findViewById(R.id.wordNextButton)).getText().toString());
        row(rightRow(shownWord())).performClick();
        TestApp.idle(500);
        assertEquals("#00cc00 Correct! Exercise complete", feedback());
        View toast = frame.findViewById(R.id.wordExerciseToastLayout);
        assertEquals(View.VISIBLE, toast.findViewById(R.id.toastMainLayout).getVisibility());
        String summary = ((TextView) toast.findViewById(R.id.toastMainTextView)).getText().toString();
        // Only this last answer counted as right: word 1 was wrong and word 2 was revealed with
        // Answer, so the summary reads 1 out of the total.
        assertTrue(summary, summary.startsWith("EXERCISE COMPLETE\n1 out of " + words + " correct"));
        // Done on the answered last word leaves Answer off
        frame.findViewById(R.id.wordNextButton).performClick();
        TestApp.idle(300);
        // Done on an already answered last word must not turn Answer back on.
        assertFalse(frame.findViewById(R.id.wordAnswerButton).isEnabled());
    }

    @Test
    public void backWhileTheAnswerSoundPlaysLeavesQuietly() throws Exception {
        open();
        // Back is tapped at once, without idling, so the answer's sound is still playing.
        // TestApp.start gives every clip 500 ms, so the 2000 ms idle lets it end after the
        // exercise has closed.
        row(rightRow(shownWord())).performClick();
        frame.findViewById(R.id.backImageButton).performClick();
        TestApp.idle(2000); // the answer's sound ends after the exercise has closed
        // Returning to the topic screen without a crash is the whole check.
        assertEquals("Current Topic", text(R.id.mainFrameTitleTextView));
    }

    /** Opens the word exercise of topic 1 through the channel list and topic screen, each word already right in the meaning exercise. */
    private void open() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, CHANNEL);
        // Entry waits until french_03.xwf has content, so the copying of the free topics' files
        // has reached the third one.
        TestApp.waitFor(() -> new File(frame.getFilesDir(), CHANNEL + "/french_03.xwf").length() > 0);
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        // The scores are set on the topic screen, before button 1 is tapped, so the exercise
        // starts from them.
        for (int i : scores.GetLearningListIndexesArray(CHANNEL, 1)) scores.SetScoreWordIndexesForExercise(CHANNEL, 1, i, 1, 1);
        frame.findViewById(R.id.topicMainEx1ButtonLayout).performClick();
        TestApp.idle(1000);
    }

    private String text(int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private View row(int r) throws Exception {
        return frame.findViewById(id("wordExerciseRow" + r));
    }

    private static int id(String name) throws Exception {
        // The id is looked up by name on R.id; a missing name throws NoSuchFieldException.
        return R.id.class.getField(name).getInt(null);
    }

    /** The index in the topic file of the word on screen. */
    private int shownWord() {
        // Scans the topic file from index 0 and returns the first word whose text equals the shown
        // text.
        String shown = text(R.id.wordWordTextView);
        int i = 0;
        while (!WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(CHANNEL, 1, i).getAsString("word").equals(shown)) i++;
        return i;
    }

    /** The one row that shows this word's meaning. */
    private int rightRow(int word) throws Exception {
        return TestApp.rowShowing(frame, "word", WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(CHANNEL, 1, word).getAsString("meaning"));
    }

    /** What the feedback bar shows: its colour and message. */
    private String feedback() throws Exception {
        FrameLayout bar = frame.findViewById(R.id.wordFeedbackFrameLayout);
        // The last child is the newest feedback view. Its colour is masked to its low 24 bits and
        // printed as six hex digits, so 0xff00cc00 becomes "#00cc00".
        View v = bar.getChildAt(bar.getChildCount() - 1);
        return String.format("#%06x %s", (int) field(v, "nColor") & 0xffffff, field(v, "text"));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the object's own runtime class, not its superclasses, so
        // the field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
