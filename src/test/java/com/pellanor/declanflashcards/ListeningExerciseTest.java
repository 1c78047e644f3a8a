package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The listening exercise (button 4): the word's sound plays and its meaning is picked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ListeningExerciseTest {

    private static final String CHANNEL = "french";
    private MainFrameActivity frame;
    private final Set<String> heard = new HashSet<>();

    @After
    public void stop() {
        TestApp.stopServer();
        // a test that fails early must not leave its auto-progress timer to fire into the next one
        Object shown = frame == null ? null : frame.getSupportFragmentManager().findFragmentById(R.id.holderFrameLayout);
        if (shown instanceof ExerciseListeningFragment && ((ExerciseListeningFragment) shown).autoProgressTimer != null) ((ExerciseListeningFragment) shown).autoProgressTimer.cancel();
    }

    @Test
    public void soundPlaysRightMeaningScoresWrongMeaningWipes() throws Exception {
        open();
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        int words = scores.GetLearningListSize(CHANNEL, 1);
        assertEquals("- Word pronunciation 1 of " + words + " -", wordOf());

        // the first word's sound starts about a second after the screen opens
        TestApp.waitFor(() -> soundButtonShows(R.mipmap.listening_button_down));
        int word = wordPlaying();
        TestApp.idle(600); // the sound ends: the button is back up
        assertTrue(soundButtonShows(R.mipmap.listening_button));

        row(rowFor(word)).performClick();
        TestApp.idle(500);
        assertArrayEquals(new int[] {1, 0, 0, 1}, scores.GetScoresForWord(CHANNEL, 1, word));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.listeningExListeningTickImageView).getVisibility());

        // on to the next word, whose sound plays at once; a wrong meaning wipes its scores
        TestApp.waitFor(() -> wordOf().equals("- Word pronunciation 2 of " + words + " -"));
        word = wordPlaying();
        row((rowFor(word) + 1) % 5).performClick();
        TestApp.idle(500);
        assertArrayEquals(new int[] {0, 0, 0, 0}, scores.GetScoresForWord(CHANNEL, 1, word));
        assertEquals(View.GONE, frame.findViewById(R.id.listeningExWordTickImageView).getVisibility());
    }

    @Test
    public void backBeforeTheFirstSoundLeavesQuietly() throws Exception {
        open();
        frame.findViewById(R.id.backImageButton).performClick();
        Thread.sleep(1200); // past the moment the first sound was due
        TestApp.idle(500);
        assertEquals("Current Topic", ((TextView) frame.findViewById(R.id.mainFrameTitleTextView)).getText().toString());
    }

    @Test
    public void turnedWithNoWordLeftToExercise() throws Exception {
        open();
        // every word now right in this exercise, then the phone is turned: the screen is made again
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        for (int i : scores.GetLearningListIndexesArray(CHANNEL, 1)) scores.SetScoreWordIndexesForExercise(CHANNEL, 1, i, 3, 1);
        frame.recreate();
        TestApp.idle(1500);
    }

    /** Opens the listening exercise of topic 1 through the channel list and topic screen, each word already right in the word exercise. */
    private void open() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, CHANNEL);
        TestApp.waitFor(() -> new File(frame.getFilesDir(), CHANNEL + "/french_03.xwf").length() > 0);
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        for (int i : scores.GetLearningListIndexesArray(CHANNEL, 1)) scores.SetScoreWordIndexesForExercise(CHANNEL, 1, i, 0, 1);
        frame.findViewById(R.id.topicMainEx4ButtonLayout).performClick();
        TestApp.idle(500);
    }

    /** The word whose sound the exercise's player has just started, found from the sound file it was given. */
    private int wordPlaying() throws Exception {
        Object fragment = frame.getSupportFragmentManager().findFragmentById(R.id.holderFrameLayout);
        Field f = fragment.getClass().getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) f.get(fragment)).getState());
        File sound = null;
        for (File file : frame.getCacheDir().listFiles()) {
            if (file.getName().startsWith("declan") && heard.add(file.getName())) {
                assertEquals("one new sound file", null, sound);
                sound = file;
            }
        }
        byte[] bytes = Files.readAllBytes(sound.toPath());
        int i = 0;
        while (!Arrays.equals(bytes, WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(CHANNEL, 1, i).getAsByteArray("sndbytes"))) i++;
        return i;
    }

    private String wordOf() {
        return ((TextView) frame.findViewById(R.id.listeningWordOfTextView)).getText().toString();
    }

    private boolean soundButtonShows(int image) {
        return ((BitmapDrawable) ((ImageView) frame.findViewById(R.id.listeningPronunciationImageButton)).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(frame.getResources(), image));
    }

    private View row(int r) throws Exception {
        return frame.findViewById(R.id.class.getField("listeningExerciseRow" + r).getInt(null));
    }

    /** The one row that shows this word's meaning. */
    private int rowFor(int word) throws Exception {
        return TestApp.rowShowing(frame, "listening", WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(CHANNEL, 1, word).getAsString("meaning"));
    }
}
