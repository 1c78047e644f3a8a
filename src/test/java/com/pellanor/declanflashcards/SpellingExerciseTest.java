/*
 * Drives the spelling exercise through the real screens. open goes from the channel list through
 * the topic list to the topic screen's third exercise, type fills the answer field and sends
 * Enter, and shownWord turns the meaning on screen back into a word index so each word's score can
 * be read. open sets frame, channel and topic, which the helpers then read, so it has to run
 * before them. After each test, leave presses the app's Back button and stops the server.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/** The spelling exercise (button 3 of a spelling channel): typed answers are checked and scored. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SpellingExerciseTest {

    /**
     * Kept between open calls: open starts the app only when no frame exists yet, so a test can
     * start it itself first.
     */
    private MainFrameActivity frame;
    private String channel;
    private int topic;

    @After
    public void leave() {
        frame.findViewById(R.id.backImageButton).performClick(); // Back stops a pending auto-progress
        // Idling lets the Back handling run before the server is stopped.
        TestApp.idle(500);
        TestApp.stopServer();
    }

    @Test
    public void correctWrongAndAccentNearMiss() throws Exception {
        open("spanish", 1);
        // Records every MediaPlayer the app creates, so the test can later check that each one
        // ended.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        assertTrue(text(R.id.spellingWordOfTextView).startsWith("- Word 1 of "));
        int first = shownWord();
        type(word(first));
        // Index 2 is the spelling exercise's slot in a word's scores; a right answer sets it to 1.
        assertEquals(1, ScoresDataClass.getInstance(null).GetScoresForWord(channel, topic, first)[2]);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.spellingExSpellingTickImageView).getVisibility());

        // Next until a word with an accent, then type it without the accent
        String w;
        // Next is pressed until plain changes the word, that is, until the shown word carries a
        // combining mark once decomposed.
        do {
            frame.findViewById(R.id.spellingNextButton).performClick();
            TestApp.idle(500);
            w = word(shownWord());
        } while (w.equals(plain(w)));
        int idx = shownWord();
        type(plain(w));
        // at ends at the first position where the word and its plain form differ; the help text
        // must show both characters at that position in brackets.
        int at = 0;
        while (w.charAt(at) == plain(w).charAt(at)) at++;
        String help = text(R.id.spellingKBHelpText);
        assertTrue(help, help.contains("(" + w.charAt(at) + ")") && help.contains("(" + plain(w).charAt(at) + ")"));
        // A miss by an accent alone still scores 0 and hides the tick.
        assertEquals(0, ScoresDataClass.getInstance(null).GetScoresForWord(channel, topic, idx)[2]);
        assertEquals(View.GONE, frame.findViewById(R.id.spellingExSpellingTickImageView).getVisibility());
        // this wrong answer's feedback is its own: no close icon from the correct answer before
        FrameLayout feedback = frame.findViewById(R.id.spellingFeedbackFrameLayout);
        assertEquals(1, feedback.getChildCount());
        assertFalse(((ExerciseFeedbackViewSubclass) feedback.getChildAt(0)).bolShowClose);

        // Show Answer fills in the word as it is; Enter after it still shows one feedback bar
        frame.findViewById(R.id.spellingAnswerButton).performClick();
        TestApp.idle(500);
        // Show Answer writes the word exactly, accent included.
        assertEquals(w, text(R.id.spellingEditText));
        type(w);
        assertEquals(1, feedback.getChildCount());
        // each answer's sound is let go once played
        assertEquals(3, players.size());
        // The three typed answers made three players, and each one has reached END, the state a
        // player enters on release.
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void phoneBackWithinTheAutoProgress() throws Exception {
        // The crash check reads thrown[0]; the handler in place before is saved so it can be
        // restored after the wait.
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        TestApp.catchAppCrashes(thrown);
        open("spanish", 1);
        type(word(shownWord())); // right: the next word is due in two seconds
        frame.onBackPressed(); // the phone's own back, which does not call Closing
        // Looper idling followed by a 2.5 second sleep carries time past the two-second
        // auto-progress before the crash check.
        TestApp.idle(1000);
        Thread.sleep(2500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(thrown[0]);
        frame.findViewById(R.id.topicMainEx3ButtonLayout).performClick(); // an exercise again for leave()
        TestApp.idle(1000);
    }

    @Test
    public void frenchAnswerWithTypographicApostrophe() throws Exception {
        // Started before open, so the changed word file can be written into the app's files
        // directory first; open then reuses this frame.
        frame = TestApp.start();
        // topic 1's word file as the app keeps it, with "merci" made "c'est" so that a word holds an apostrophe
        byte[] file = frame.getResources().openRawResource(R.raw.french_01).readAllBytes();
        // ISO-8859-1 maps each byte to one char, so an index found in this text is also a byte
        // offset into the file.
        String bytes = new String(file, StandardCharsets.ISO_8859_1);
        int at = bytes.indexOf(new String("merci".getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1));
        // "c'est" has five characters like "merci", 10 bytes in UTF-16LE, so it overwrites the
        // word in place and the file keeps its length.
        System.arraycopy("c'est".getBytes(StandardCharsets.UTF_16LE), 0, file, at, 10);
        new File(frame.getFilesDir(), "french").mkdirs();
        // Written where the app keeps its word files, so the exercise reads the changed copy.
        Files.write(new File(frame.getFilesDir(), "french/french_01.xwf").toPath(), file);
        open("french", 1);
        String w = word(shownWord());
        while (!w.contains("'")) {
            frame.findViewById(R.id.spellingNextButton).performClick();
            TestApp.idle(500);
            w = word(shownWord());
        }
        int idx = shownWord();
        // The straight apostrophe is typed as U+2019, the right single quotation mark, and still
        // has to score as correct.
        type(w.replace('\'', '\u2019'));
        assertEquals(1, ScoresDataClass.getInstance(null).GetScoresForWord(channel, topic, idx)[2]);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.spellingExSpellingTickImageView).getVisibility());
    }

    @Test
    public void instructionsShownForEveryWord() throws Exception {
        open("english_spanish", 1);
        // Moves past the first word, so the check shows the instructions on a later word too.
        frame.findViewById(R.id.spellingNextButton).performClick();
        TestApp.idle(500);
        assertEquals("Type the English word that matches the meaning.", text(R.id.spellingKBHelpText));
    }

    @Test
    public void missingKeyboardNoticeOpensThatKeyboardsHelpPage() throws Exception {
        open("greek", 1); // no Greek keyboard on this phone
        assertEquals(View.VISIBLE, frame.findViewById(R.id.speallingExerciseHelpLayout).getVisibility());
        assertEquals("You need to install the Greek keyboard in order to be able to type the Greek words for this exercise.", text(R.id.spellingKBHelpText));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.spellingKBHelpButton).getVisibility());
        frame.findViewById(R.id.spellingKBHelpButton).performClick();
        TestApp.idle(1000);
        assertEquals("Keyboard for Greek", text(R.id.helpTitleTextView));
        // The help page is the Greek.html asset loaded into the web view.
        assertEquals("file:///android_asset/Greek.html", shadowOf((WebView) frame.findViewById(R.id.keyboardhelpWebView)).getLastLoadedUrl());
        frame.getAssets().open("Greek.html").close(); // the page is there
    }

    /** Opens the spelling exercise of a topic through the channel list, topic list and topic screen. */
    private void open(String ref, int topicId) throws Exception {
        if (frame == null) frame = TestApp.start();
        channel = ref;
        topic = topicId;
        TestApp.openChannel(frame, ref);
        // Rows are zero-based, so topic id 1 is row 0.
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, topicId - 1);
        frame.findViewById(R.id.topicMainEx3ButtonLayout).performClick();
        TestApp.idle(1000);
    }

    private String text(int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private String word(int index) {
        // The word at this index in the current channel and topic, lower-cased before any
        // comparison.
        return WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channel, topic, index).getAsString("word").toLowerCase();
    }

    /** The index of the word whose meaning the exercise shows. */
    private int shownWord() {
        String meaning = text(R.id.spellingWordTextView);
        // Scans from index 0 for the first word whose meaning equals the text shown.
        int i = 0;
        while (!WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channel, topic, i).getAsString("meaning").equals(meaning)) i++;
        return i;
    }

    private static String plain(String w) {
        // NFD splits an accented letter into a base and a combining mark; removing \p{M} keeps
        // only the bases, so é becomes e.
        return Normalizer.normalize(w, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private void type(String answer) {
        EditText edit = frame.findViewById(R.id.spellingEditText);
        edit.setText(answer);
        // Enter submits the answer as a keyboard would, and the idle lets the check and its
        // feedback run.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestApp.idle(500);
    }
}
