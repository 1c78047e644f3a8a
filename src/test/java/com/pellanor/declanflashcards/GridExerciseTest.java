/*
 * Drives the grid fill-the-blank exercise under Robolectric. Each test starts the app through
 * TestApp, opens the first topic of a channel and taps the exercise button. It then taps grid
 * cells and the Next and Answer buttons, checking the feedback bar, the ScoresDataClass scores and
 * the tick images. coveredCell finds the right answer by matching the black cover's left margin to
 * a character offset in the shown word, then looking for the one grid cell that holds that
 * character. shownWord turns the shown meaning back into a word index so scores can be read, and
 * feedback reads private fields of the newest feedback view by reflection.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Fill the blank (button 3 of a grid channel, job 9): a covered character is picked from the grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GridExerciseTest {

    /**
     * Runs after every test, including a failing one, so the next test does not start with the
     * server TestApp left running.
     */
    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /**
     * Tapping the right cell twice must give one feedback view and one sound, and the
     * auto-progress must advance a single word.
     */
    @Test
    public void secondTapOnAnsweredWordCountsNothing() throws Exception {
        MainFrameActivity frame = TestApp.start();
        TestApp.openChannel(frame, "chinese");
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        frame.findViewById(R.id.topicMainEx3ButtonLayout).performClick();
        // Lets the exercise screen load its first word and bind its grid before any view holder is
        // looked up.
        TestApp.idle(1000);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set only after the screen opens, so only players made by the taps below
        // are collected; the check for exactly one player depends on this order.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));

        // the covered character is the one cell whose character is in the shown word
        String word = ((TextView) frame.findViewById(R.id.gridWordTextView)).getText().toString();
        RecyclerView grid = frame.findViewById(R.id.gridExerciseRecyclerView);
        int cell = 0;
        while (!word.contains(((TextView) grid.findViewHolderForAdapterPosition(cell).itemView.findViewById(R.id.girdExerciseElementTextView)).getText())) cell++;
        // Two taps on the same cell with a pause after each, so the second is handled after the
        // first has already answered the word.
        for (int tap = 0; tap < 2; tap++) {
            grid.findViewHolderForAdapterPosition(cell).itemView.performClick();
            TestApp.idle(300);
        }
        // A single child shows that the second tap added no second feedback view.
        assertEquals(1, ((FrameLayout) frame.findViewById(R.id.gridFeedbackFrameLayout)).getChildCount());

        // the auto-progress timer runs in real time: it moves on one word, not two
        Thread.sleep(2500);
        // Runs on the main looper whatever the real-time timer posted during the sleep.
        TestApp.idle(500);
        String wordOf = ((TextView) frame.findViewById(R.id.gridWordOfTextView)).getText().toString();
        // Reaching word 3 here would mean each tap started its own progress.
        assertTrue(wordOf, wordOf.startsWith("- Word 2 of "));
        // the answer's sound is let go once played
        assertEquals(1, players.size());
        // ShadowMediaPlayer reports END once release() has been called on the player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void coveredCharacterPickedRightWrongOrRevealed() throws Exception {
        MainFrameActivity frame = TestApp.start();
        TestApp.openChannel(frame, "traditional");
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        // Exercise 0 is set to 1 for every listed word, so index 0 of each score array starts at
        // 1; this makes a wipe visible and shows the word tick.
        for (int i : scores.GetLearningListIndexesArray("traditional", 1)) scores.SetScoreWordIndexesForExercise("traditional", 1, i, 0, 1);
        frame.findViewById(R.id.topicMainEx3ButtonLayout).performClick();
        TestApp.idle(1000);

        // right: correct_2 is scored and its tick shows
        int word = shownWord(frame);
        cell(frame, coveredCell(frame)).performClick();
        TestApp.idle(500);
        // The feedback helper formats the bar as its colour in six hex digits, then its message.
        assertEquals("#00cc00 Correct! Progressing...", feedback(frame));
        // Index 0 comes from the preset above and index 2 from this right answer, giving {1, 0, 1,
        // 0}.
        assertArrayEquals(new int[] {1, 0, 1, 0}, scores.GetScoresForWord("traditional", 1, word));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.gridExSpellingTickImageView).getVisibility());

        // wrong: the word's scores are wiped
        frame.findViewById(R.id.gridNextButton).performClick();
        TestApp.idle(500);
        word = shownWord(frame);
        // Visible at the start of the second word because of the exercise 0 preset.
        assertEquals(View.VISIBLE, frame.findViewById(R.id.gridExWordTickImageView).getVisibility());
        // Picks the next cell, wrapping 19 back to 0; because coveredCell asserts that only one
        // cell holds the covered character, this cell is wrong.
        cell(frame, (coveredCell(frame) + 1) % 20).performClick();
        TestApp.idle(500);
        assertEquals("#dd0000 Incorrect. Tap 'Next'...", feedback(frame));
        // The wipe clears all four entries, including the preset index 0.
        assertArrayEquals(new int[] {0, 0, 0, 0}, scores.GetScoresForWord("traditional", 1, word));
        assertEquals(View.GONE, frame.findViewById(R.id.gridExWordTickImageView).getVisibility());

        // Answer: the cover shrinks off the character, the right cell stands out, nothing is scored
        frame.findViewById(R.id.gridNextButton).performClick();
        TestApp.idle(500);
        word = shownWord(frame);
        int right = coveredCell(frame);
        frame.findViewById(R.id.gridAnswerButton).performClick();
        TestApp.idle(500);
        assertEquals("#ff9933 Tap 'Next' to progress...", feedback(frame));
        assertEquals(10, frame.findViewById(R.id.gridExerciseBlackView).getLayoutParams().height);
        for (int c = 0; c < 20; c++) {
            // After Answer the right cell keeps full alpha and the other 19 drop to 0.3, compared
            // within 0.01.
            assertEquals(c == right ? 1f : 0.3f, cell(frame, c).findViewById(R.id.girdExerciseElementTextView).getAlpha(), 0.01f);
        }
        // Only the preset index 0 remains, so revealing the answer scored nothing.
        assertArrayEquals(new int[] {1, 0, 0, 0}, scores.GetScoresForWord("traditional", 1, word));

        // on the last word, Done after Answer leaves Answer off
        while (!((TextView) frame.findViewById(R.id.gridNextButton)).getText().toString().equals("Done")) {
            frame.findViewById(R.id.gridNextButton).performClick();
            TestApp.idle(300);
        }
        // Answer and then Done are clicked with no idle in between, and the looper runs both
        // before Answer's enabled state is read.
        frame.findViewById(R.id.gridAnswerButton).performClick();
        frame.findViewById(R.id.gridNextButton).performClick();
        TestApp.idle(300);
        assertFalse(frame.findViewById(R.id.gridAnswerButton).isEnabled());
    }

    /** The grid cell showing the character under the black cover, found from where the cover sits over the word. */
    private static int coveredCell(MainFrameActivity frame) {
        TextView shown = frame.findViewById(R.id.gridWordTextView);
        // The cover sits in a RelativeLayout, so its left margin gives its x offset within the
        // word's layout.
        RelativeLayout.LayoutParams cover = (RelativeLayout.LayoutParams) frame.findViewById(R.id.gridExerciseBlackView).getLayoutParams();
        // A positive width and height mean the cover is actually laid over a character.
        assertTrue(cover.width > 0 && cover.height > 0);
        Layout layout = shown.getLayout();
        int at = 0;
        while ((int) layout.getPrimaryHorizontal(at) != cover.leftMargin) at++;
        // The scan above stops at the first offset whose left x, truncated to int, equals the
        // cover's left margin (for example offset 2 when that character starts at x 96 and the
        // margin is 96); this assertion checks that the match lies inside the text.
        assertTrue(at < shown.length());
        String covered = shown.getText().toString().substring(at, at + 1);
        int found = -1;
        // The grid is read as 20 positions, 0 to 19.
        for (int c = 0; c < 20; c++) {
            if (((TextView) cell(frame, c).findViewById(R.id.girdExerciseElementTextView)).getText().toString().equals(covered)) {
                // A second match fails here, so the covered character must name exactly one cell.
                assertEquals("one cell with the covered character", -1, found);
                found = c;
            }
        }
        assertTrue(found >= 0);
        return found;
    }

    /**
     * Returns the bound item view; an unbound position gives a null holder and this throws.
     */
    private static View cell(MainFrameActivity frame, int c) {
        return ((RecyclerView) frame.findViewById(R.id.gridExerciseRecyclerView)).findViewHolderForAdapterPosition(c).itemView;
    }

    /** The index in the topic file of the word whose meaning is shown. */
    private static int shownWord(MainFrameActivity frame) {
        String meaning = ((TextView) frame.findViewById(R.id.gridMeaningTextView)).getText().toString();
        int i = 0;
        while (!WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex("traditional", 1, i).getAsString("meaning").equals(meaning)) i++;
        return i;
    }

    /** What the feedback bar shows: its colour and message. */
    private static String feedback(MainFrameActivity frame) throws Exception {
        FrameLayout bar = frame.findViewById(R.id.gridFeedbackFrameLayout);
        View v = bar.getChildAt(bar.getChildCount() - 1);
        // The mask drops the alpha byte, so a colour of 0xff00cc00 prints as "#00cc00".
        return String.format("#%06x %s", (int) field(v, "nColor") & 0xffffff, field(v, "text"));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; setAccessible
     * lets a private field be read.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
