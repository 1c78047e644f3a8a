package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

/** Review of the learning list (job 5): word, sound, meaning; wrap round; "I know it"; reset; Hebrew vowels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReviewTest {

    /**
     * Runs after every test, including a failing one, so the next test does not meet the server
     * from this one.
     */
    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /**
     * Back from the first word's second step lands on the last listed word at its first step.
     */
    @Test
    public void backFromFirstWordShowsLastWordFromItsStart() throws Exception {
        MainFrameActivity frame = TestApp.start();
        TestApp.openChannel(frame, "french");
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        frame.findViewById(R.id.topicMainReviewButtonLayout).performClick();
        TestApp.idle(1000);

        frame.findViewById(R.id.reviewForwardButton).performClick(); // the first word's sound
        TestApp.idle(500);
        // Back is tapped while the first word shows its sound, one step in.
        frame.findViewById(R.id.reviewBackButton).performClick();
        TestApp.idle(500);

        List<Integer> list = ScoresDataClass.getInstance(null).GetLearningListIndexesArray("french", 1);
        // The last entry of the learning list gives the word expected after the wrap.
        String last = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex("french", 1, list.get(list.size() - 1)).getAsString("word");
        assertEquals("- Word " + list.size() + " of " + list.size() + " -", ((TextView) frame.findViewById(R.id.reviewWordOfTextView)).getText().toString());
        assertEquals(last, ((TextView) frame.findViewById(R.id.reviewWordTextView)).getText().toString());
        // A hidden sound button shows the last word is at its first step, not at its sound or
        // meaning.
        assertEquals(View.GONE, frame.findViewById(R.id.reviewSoundButton).getVisibility());

        frame = TestApp.rotate(frame); // the phone is turned: the topic reopens, the review's notices gone with it
        assertEquals("Current Topic", ((TextView) frame.findViewById(R.id.mainFrameTitleTextView)).getText().toString());
    }

    @Test
    public void wordThenSoundAndPronunciationThenMeaningAndForwardWrapsToFirst() throws Exception {
        MainFrameActivity frame = openTopic("japanese");
        frame.findViewById(R.id.topicMainReviewButtonLayout).performClick();
        TestApp.idle(1000);
        List<Integer> list = ScoresDataClass.getInstance(null).GetLearningListIndexesArray("japanese", 1);
        int n = list.size();
        ContentValues first = word("japanese", list.get(0));
        // The language option row is hidden for Japanese; the Hebrew test expects it to show.
        assertEquals(View.GONE, frame.findViewById(R.id.reviewLanguageOptionLayout).getVisibility());
        assertEquals("- Word 1 of " + n + " -", text(frame, R.id.reviewWordOfTextView));
        assertEquals(first.getAsString("word"), text(frame, R.id.reviewWordTextView));
        for (int id : new int[] {R.id.reviewSoundButton, R.id.reviewPronunciationTextView, R.id.reviewMeaningTextView}) {
            assertEquals(View.GONE, frame.findViewById(id).getVisibility());
        }

        frame.findViewById(R.id.reviewForwardButton).performClick(); // the sound and pronunciation
        TestApp.idle(500);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.reviewSoundButton).getVisibility());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.reviewPronunciationTextView).getVisibility());
        assertEquals(first.getAsString("pronunciation"), text(frame, R.id.reviewPronunciationTextView));
        // one tap on the sound button (down, move, up) plays the sound once
        int[] plays = {0};
        // The provider is called each time the player is given a data source, so the counter
        // counts sounds started; each gets 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            plays[0]++;
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The three events go straight to the button's touch dispatch as one gesture at (10,
            // 10).
            frame.findViewById(R.id.reviewSoundButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        TestApp.idle(500);
        // A count of one shows the whole gesture started one sound, not one per event.
        assertEquals(1, plays[0]);
        frame.findViewById(R.id.reviewHolderLayout).performClick(); // a tap on the card: the meaning
        TestApp.idle(500);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.reviewMeaningTextView).getVisibility());
        assertEquals(first.getAsString("meaning"), text(frame, R.id.reviewMeaningTextView));

        // through the other words to the last one's meaning, then forward once more: back to the first
        View notice = frame.findViewById(R.id.backToFirstMainLayout);
        // From the first word's meaning, 3 × (n − 1) taps reach the last word's meaning; with n =
        // 10 that is 27 taps.
        for (int step = 0; step < 3 * (n - 1); step++) {
            frame.findViewById(R.id.reviewForwardButton).performClick();
            TestApp.idle(100);
        }
        assertEquals("- Word " + n + " of " + n + " -", text(frame, R.id.reviewWordOfTextView));
        // The wrap notice must not show before the wrap itself.
        assertNotEquals(View.VISIBLE, notice.getVisibility());
        frame.findViewById(R.id.reviewForwardButton).performClick();
        TestApp.idle(500);
        assertEquals("- Word 1 of " + n + " -", text(frame, R.id.reviewWordOfTextView));
        assertEquals(first.getAsString("word"), text(frame, R.id.reviewWordTextView));
        assertEquals(View.VISIBLE, notice.getVisibility());
        frame.findViewById(R.id.reviewForwardButton).performClick(); // any other move hides it
        TestApp.idle(500);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void resetOneWordThenKnowEveryWordUntilTheAlertLeadsBack() throws Exception {
        MainFrameActivity frame = openTopic("french");
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        List<Integer> list = scores.GetLearningListIndexesArray("french", 1);
        // French's first topic holds 12 words: ten listed, two waiting
        int total = TopicsDataClass.getInstance(null).GetTopicForChannelAtID("french", 1).getAsInteger("number");
        // The total comes from the topic's "number" field and the list from ScoresDataClass; the
        // loop below relies on these being 12 and 10.
        assertEquals(12, total);
        assertEquals(10, list.size());
        // Exercises 0 and 3 are set for the first listed word so that both its word and listening
        // ticks show.
        scores.SetScoreWordIndexesForExercise("french", 1, list.get(0), 0, 1);
        scores.SetScoreWordIndexesForExercise("french", 1, list.get(0), 3, 1);
        frame.findViewById(R.id.topicMainReviewButtonLayout).performClick();
        TestApp.idle(1000);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.wordTickImageView).getVisibility());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.listeningTickImageView).getVisibility());

        // Reset clears all four scores of the shown word and hides its ticks.
        frame.findViewById(R.id.reviewResetButton).performClick();
        TestApp.idle(500);
        assertArrayEquals(new int[] {0, 0, 0, 0}, scores.GetScoresForWord("french", 1, list.get(0)));
        assertEquals(View.GONE, frame.findViewById(R.id.wordTickImageView).getVisibility());
        assertEquals(View.GONE, frame.findViewById(R.id.listeningTickImageView).getVisibility());

        // "I know it" takes the shown word off the list and pulls the next waiting word in
        for (int known = 1; known <= total; known++) {
            // The shown word is the head of the current learning list.
            int shown = scores.GetLearningListIndexesArray("french", 1).get(0);
            assertEquals(word("french", shown).getAsString("word"), text(frame, R.id.reviewWordTextView));
            frame.findViewById(R.id.reviewKnowItButton).performClick();
            TestApp.idle(500);
            List<Integer> now = scores.GetLearningListIndexesArray("french", 1);
            // The list holds at most ten; after known = 1 there are 11 words left and 10 listed,
            // after known = 3 there are 9.
            int left = Math.min(10, total - known);
            assertEquals(left, now.size());
            assertFalse(now.contains(shown));
            // While words are waiting, known = 1 pulls index 10 in and known = 2 pulls index 11,
            // which assumes the list began as indexes 0 to 9.
            if (known <= total - 10) assertTrue(now.contains(known + 9));
            if (left > 0) assertEquals("- Word 1 of " + left + " -", text(frame, R.id.reviewWordOfTextView));
        }
        // Each of the 12 words was marked known, so all count as completed.
        assertEquals(total, scores.GetNumCompleted("french", 1));

        // none left: the alert, whose OK leads back to the topic
        assertEquals(View.INVISIBLE, frame.findViewById(R.id.reviewMainFrameLayout).getVisibility());
        // The alert replaces the hidden review panel once nothing is left.
        assertEquals("No words left in this Topic.", text(frame, R.id.alertMainTextView));
        // The left alert button is its OK, and it returns to the topic screen.
        frame.findViewById(R.id.alertButtonLeft).performClick();
        TestApp.idle(1000);
        assertEquals("Current Topic", text(frame, R.id.mainFrameTitleTextView));
        assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.holderFrameLayout) instanceof TopicMainFragment);
    }

    @Test
    public void backWhileANoticeShowsLeavesQuietly() throws Exception {
        // TestApp.catchAppCrashes gets this array; the test passes only if it is still empty at
        // the end.
        Throwable[] thrown = new Throwable[1];
        // The previous default handler is saved so it can be restored before the assertion.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        TestApp.catchAppCrashes(thrown);
        MainFrameActivity frame = openTopic("french");
        frame.findViewById(R.id.topicMainReviewButtonLayout).performClick();
        TestApp.idle(1000);
        frame.findViewById(R.id.reviewResetButton).performClick(); // its notice closes itself two seconds later
        // Back is tapped at once, while the reset notice is still up.
        frame.findViewById(R.id.backImageButton).performClick();
        TestApp.idle(1000);
        // Real time runs past the notice's two-second close, which then fires after the review has
        // been left.
        Thread.sleep(2500);
        TestApp.idle(500);
        // Restored before asserting, so a failure does not leave the crash handler set for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(thrown[0]);
    }

    @Test
    public void hebrewVowelSwitchShowsOrHidesThePoints() throws Exception {
        MainFrameActivity frame = openTopic("hebrew");
        frame.findViewById(R.id.topicMainReviewButtonLayout).performClick();
        TestApp.idle(1000);
        List<Integer> list = ScoresDataClass.getInstance(null).GetLearningListIndexesArray("hebrew", 1);
        String w = word("hebrew", list.get(0)).getAsString("word");
        Switch vowels = frame.findViewById(R.id.reviewLanguageOptionsSwitch);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.reviewLanguageOptionLayout).getVisibility());
        // The switch starts off, so the word is shown without its points.
        assertFalse(vowels.isChecked());
        // \p{M} removes combining marks; this check proves the word has points, which the next
        // assertion needs in order to mean anything.
        assertNotEquals(w, w.replaceAll("\\p{M}", ""));
        assertEquals(w.replaceAll("\\p{M}", ""), text(frame, R.id.reviewWordTextView));

        vowels.performClick();
        TestApp.idle(500);
        assertEquals(w, text(frame, R.id.reviewWordTextView));
        // Turning the switch on stores the preference as well as changing the text.
        assertTrue(UserDataClass.getInstance().GetPrefBool("cp_showhebrewvowels"));
        frame.findViewById(R.id.reviewForwardButton).performClick(); // sound, but no written pronunciation
        TestApp.idle(500);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.reviewSoundButton).getVisibility());
        // Hebrew words get a sound step but no written pronunciation.
        assertEquals(View.GONE, frame.findViewById(R.id.reviewPronunciationTextView).getVisibility());
        // Two more taps: the meaning, then the next word.
        for (int step = 0; step < 2; step++) {
            frame.findViewById(R.id.reviewForwardButton).performClick();
            TestApp.idle(300);
        }
        assertEquals(word("hebrew", list.get(1)).getAsString("word"), text(frame, R.id.reviewWordTextView)); // the next word keeps its points
    }

    /** Opens topic 1 of a channel through the channel and topic lists. */
    private static MainFrameActivity openTopic(String ref) throws Exception {
        MainFrameActivity frame = TestApp.start();
        TestApp.openChannel(frame, ref);
        // Waits until the channel's third word file is non-empty on disk, for example
        // files/french/french_03.xwf.
        TestApp.waitFor(() -> new File(frame.getFilesDir(), ref + "/" + ref + "_03.xwf").length() > 0);
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        return frame;
    }

    private static ContentValues word(String ref, int index) {
        // Always reads from topic 1.
        return WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(ref, 1, index);
    }

    private static String text(MainFrameActivity frame, int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }
}
