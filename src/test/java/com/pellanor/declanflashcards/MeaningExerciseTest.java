package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The meaning exercise (button 2): pick the word for the shown meaning. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MeaningExerciseTest {

    private static final String CHANNEL = "french";
    private MainFrameActivity frame;

    @After
    public void stop() {
        TestApp.stopServer();
        // a test that fails early must not leave its auto-progress timer to fire into the next one
        Object shown = frame == null ? null : frame.getSupportFragmentManager().findFragmentById(R.id.holderFrameLayout);
        if (shown instanceof ExerciseMeaningFragment && ((ExerciseMeaningFragment) shown).autoProgressTimer != null) ((ExerciseMeaningFragment) shown).autoProgressTimer.cancel();
    }

    @Test
    public void rightWordScoresWrongWordWipesAndSummaryAtTheEnd() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, CHANNEL);
        TestApp.waitFor(() -> new File(frame.getFilesDir(), CHANNEL + "/french_03.xwf").length() > 0);
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        // every word already right in the word exercise, so that a wipe shows
        for (int i : scores.GetLearningListIndexesArray(CHANNEL, 1)) scores.SetScoreWordIndexesForExercise(CHANNEL, 1, i, 0, 1);
        frame.findViewById(R.id.topicMainEx2ButtonLayout).performClick();
        TestApp.idle(1000);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        int words = scores.GetLearningListSize(CHANNEL, 1);
        assertEquals("- Word 1 of " + words + " -", text(R.id.meaningWordOfTextView));

        int word = shownWord();
        row(rowFor(word)).performClick();
        TestApp.idle(500);
        assertArrayEquals(new int[] {1, 1, 0, 0}, scores.GetScoresForWord(CHANNEL, 1, word));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.meaningExMeaningTickImageView).getVisibility());

        frame.findViewById(R.id.meaningNextButton).performClick(); // before the auto-progress
        TestApp.idle(500);
        word = shownWord();
        row((rowFor(word) + 1) % 5).performClick();
        TestApp.idle(500);
        assertArrayEquals(new int[] {0, 0, 0, 0}, scores.GetScoresForWord(CHANNEL, 1, word));
        assertEquals(View.GONE, frame.findViewById(R.id.meaningExWordTickImageView).getVisibility());

        // on to the last word: revealing it ends the exercise with the summary
        for (int w = 3; w <= words; w++) {
            frame.findViewById(R.id.meaningNextButton).performClick();
            TestApp.idle(300);
        }
        frame.findViewById(R.id.meaningAnswerButton).performClick();
        TestApp.idle(500);
        View toast = frame.findViewById(R.id.meaningExerciseToastLayout);
        assertEquals(View.VISIBLE, toast.findViewById(R.id.toastMainLayout).getVisibility());
        String summary = ((TextView) toast.findViewById(R.id.toastMainTextView)).getText().toString();
        assertTrue(summary, summary.startsWith("EXERCISE COMPLETE\n1 out of " + words + " correct"));
        // Done on the answered last word leaves Answer off
        frame.findViewById(R.id.meaningNextButton).performClick();
        TestApp.idle(300);
        assertFalse(frame.findViewById(R.id.meaningAnswerButton).isEnabled());
        // each answer's sound is let go once played
        assertEquals(3, players.size());
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void turnedWithNoWordLeftToExercise() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, CHANNEL);
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        frame.findViewById(R.id.topicMainEx2ButtonLayout).performClick();
        TestApp.idle(1000);
        // every word now right in this exercise, then the phone is turned: the screen is made again
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        for (int i : scores.GetLearningListIndexesArray(CHANNEL, 1)) scores.SetScoreWordIndexesForExercise(CHANNEL, 1, i, 1, 1);
        frame.recreate();
        TestApp.idle(1000);
    }

    private String text(int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private View row(int r) throws Exception {
        return frame.findViewById(R.id.class.getField("meaningExerciseRow" + r).getInt(null));
    }

    /** The index in the topic file of the word whose meaning is on screen (the screen drops a "[...]" note). */
    private int shownWord() {
        String shown = text(R.id.meaningWordTextView);
        int i = 0;
        while (!WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(CHANNEL, 1, i).getAsString("meaning").replaceAll(" \\[.*", "").equals(shown)) i++;
        return i;
    }

    /** The one row that shows this word. */
    private int rowFor(int word) throws Exception {
        return TestApp.rowShowing(frame, "meaning", WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(CHANNEL, 1, word).getAsString("word"));
    }
}
