/*
 * Checks the data classes' rules on the app's bundled data, with no screens. setUp resets TestApp
 * and then creates the channel, topic, scores and word-file singletons with the application
 * context, so the tests can fetch them afterwards with getInstance(null). The tests cover how an
 * audit moves finished words off a learning list, how archiving reorders topics and how channel
 * strings map to columns. They also cover how zip entries are kept inside the target folder, code
 * check letters, Hebrew vowel removal and word file parsing. Small helpers build integer ranges,
 * join ContentValues columns and write one-entry zips.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the jobs rest on, in the data classes, on the app's real data (no screens). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Application context from Robolectric, set in setUp and used for the files directory in the
     * zip test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The reset runs first so that every singleton below is created after it.
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        ChannelDataClass.getInstance(app);
        // French is set up here because the score and topic tests read the french channel's topics
        // without setting it up themselves.
        TopicsDataClass.getInstance(app).SetupForChannel("french");
        ScoresDataClass.getInstance(app);
        WordFileXWFClass.getInstance(app);
    }

    /**
     * Returns from up to but not including to, so range(0, 10) is 0 to 9, the shape of a ten-word
     * learning list.
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> l = new ArrayList<>();
        for (int i = from; i < to; i++) l.add(i);
        return l;
    }

    /**
     * Appends each key's value and a '|', so a key with no value prints as null. For example,
     * values 1, 1 and 10 give "1|1|10|", which lets one assert check several columns.
     */
    private static String columns(ContentValues cv, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(cv.get(k)).append('|');
        return sb.toString();
    }

    @Test
    public void auditMovesFinishedWordsOffTopsUpTheListAndAWrongAnswerWipesAWord() {
        // topic 1 holds 12 words: ten listed, two waiting
        ScoresDataClass scores = ScoresDataClass.getInstance(null);
        scores.SetupForTopic("french", 1);
        assertEquals(range(0, 10), scores.GetLearningListIndexesArray("french", 1));
        // Word 0 gets a 1 in exercises 0 to 3 but word 1 only in 0 to 2, so word 0 is the only
        // word that has finished every exercise.
        for (int ex = 0; ex < 4; ex++) scores.SetScoreWordIndexesForExercise("french", 1, 0, ex, 1);
        for (int ex = 0; ex < 3; ex++) scores.SetScoreWordIndexesForExercise("french", 1, 1, ex, 1);

        // The audit drops word 0 and tops the list up with the first waiting word, index 10. The
        // list stays at ten and shifts to 1 to 10, and word 0 is counted as completed.
        ContentValues audit = scores.AuditLearningListForChanneAndTopicID("french", 1);
        assertEquals("1|1|10|", columns(audit, "NumMovedOffLearningList", "NumAddedToLearningList", "SizeOfLearningList"));
        assertEquals(range(1, 11), scores.GetLearningListIndexesArray("french", 1));
        assertEquals(1, scores.GetNumCompleted("french", 1));

        // Word 1 already held 1, 1, 1; a single 0 in exercise 3 resets all four of its scores, not
        // just that slot.
        scores.SetScoreWordIndexesForExercise("french", 1, 1, 3, 0); // wrong in the fourth exercise
        assertArrayEquals(new int[] {0, 0, 0, 0}, scores.GetScoresForWord("french", 1, 1));
    }

    /**
     * Ids of the first five french topics in display order, read by index 0 to 4.
     */
    private static List<Integer> topicOrder() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) ids.add(TopicsDataClass.getInstance(null).GetTopicForChannelAtIndex("french", i).getAsInteger("id"));
        return ids;
    }

    @Test
    public void archivedTopicsGoToTheEndInTurnAndUnarchivingPutsOneBack() {
        TopicsDataClass topics = TopicsDataClass.getInstance(null);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), topicOrder());
        // Archived topics go to the end in the order they were archived, 4 and then 2, which gives
        // 1, 3, 5, 4, 2.
        topics.ArchiveWordFile("french", 4);
        topics.ArchiveWordFile("french", 2);
        assertEquals(Arrays.asList(1, 3, 5, 4, 2), topicOrder());
        // An archived topic's nindex is raised to 1000 or more, which sorts it after every topic
        // that is not archived.
        assertTrue(topics.GetTopicForChannelAtID("french", 4).getAsInteger("nindex") >= 1000);
        // Unarchiving topic 4 gives it back nindex 3, so it sits between topics 3 and 5, while
        // topic 2 stays archived at the end.
        topics.UnarchiveTopic("french", 4);
        assertEquals(Arrays.asList(1, 3, 4, 5, 2), topicOrder());
        assertEquals(3, (int) topics.GetTopicForChannelAtID("french", 4).getAsInteger("nindex")); // its own, not topic 5's
    }

    @Test
    public void channelIndexesAndAddedChannelDetailsLandInTheirColumns() {
        ChannelDataClass channels = ChannelDataClass.getInstance(null);
        // Every channel id round-trips: the index found for it leads back to a record with the
        // same ref.
        for (String ref : channels.GetAllChannelIDs()) {
            assertEquals(ref, channels.GetChannelAtIndex(channels.GetIndexForChannelID(ref)).getAsString("ref"));
        }

        // Each string is split on |#| into the fields checked below, and the exercise field is
        // split again on single bars. Spelling channels get a spelling type and either letters or
        // a keyboard, and grid channels get a unicode base and top.
        channels.AddChannel("hold|#|Hold|#|d|#|o|#|english|#|french|#|3|#|22|#|spelling|holddown|à or é|a or e|#|1");
        channels.AddChannel("keys|#|Keys|#|d|#|o|#|english|#|greek|#|2|#|9|#|spelling|keyboard|1|el-GR|#|0");
        channels.AddChannel("grid|#|Grid|#|d|#|o|#|spanish|#|chinese|#|4|#|30|#|grid|19968|40871|#|0");
        String[] cols = {"type", "name", "baselanguage", "learnlanguage", "numwordfiles", "numwords", "paymentmode", "exercisethree",
                "spellingtype", "example_letters", "holddown_letters", "nosecondinstallstep", "keyboard", "grid_unicodebase", "grid_unicodetop"};
        assertEquals("adding|Hold|english|french|3|22|1|spelling|holddown|à or é|a or e|0|null|0|0|", columns(channels.GetChannelForChannelID("hold"), cols));
        assertEquals("adding|Keys|english|greek|2|9|0|spelling|keyboard|null|null|1|el-GR|0|0|", columns(channels.GetChannelForChannelID("keys"), cols));
        assertEquals("adding|Grid|spanish|chinese|4|30|0|grid|null|null|null|0|null|19968|40871|", columns(channels.GetChannelForChannelID("grid"), cols));
        assertEquals("grid", channels.GetChannelAtIndex(0).getAsString("ref")); // the latest first
        // The bundled greek channel reads 1 in the same column.
        assertEquals(1, (int) channels.GetChannelForChannelID("greek").getAsInteger("nosecondinstallstep"));

        // a channel whose zip failed to unpack has no topic list file yet: its topic list is empty
        channels.SetChannelError("grid");
        // Setting up topics for a channel with no topic list file leaves its topic count at zero
        // instead of failing.
        TopicsDataClass.getInstance(null).SetupForChannel("grid");
        assertEquals(0, TopicsDataClass.getInstance(null).GetNumberOfTopicsForChannel("grid"));
    }

    /**
     * Writes a zip with one entry of the given name and a one-byte body, and returns the same file
     * so it can go straight into unpackZip.
     */
    private static File zip(File file, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("x".getBytes());
        }
        return file;
    }

    @Test
    public void channelZipEntriesMustStayInTheChannelFolder() throws Exception {
        // only reachable by reflection: the download always overwrites the zip it unpacks
        Method unpack = ChannelDataClass.class.getDeclaredMethod("unpackZip", String.class, String.class);
        // unpackZip is private, so it has to be made accessible before invoke.
        unpack.setAccessible(true);
        File dir = app.getFilesDir();
        String folder = dir + File.separator + "chan" + File.separator;
        new File(folder).mkdirs();
        ChannelDataClass channels = ChannelDataClass.getInstance(null);
        // An entry with a plain name is unpacked into the folder and the call returns true.
        assertTrue((Boolean) unpack.invoke(channels, zip(new File(dir, "good.zip"), "chan_txt.txt").getPath(), folder));
        assertTrue(new File(folder, "chan_txt.txt").exists());
        // The entry ../x would resolve to the files directory one level above the folder;
        // unpackZip returns false and no x file appears there.
        assertFalse((Boolean) unpack.invoke(channels, zip(new File(dir, "bad.zip"), "../x").getPath(), folder));
        assertFalse(new File(dir, "x").exists());
    }

    @Test
    public void createdChannelCodesCarryTheCheckLetterTheFormAsksFor() throws Exception {
        Method valid = AddChannelFragment.class.getDeclaredMethod("IsValidDeclanCode", String.class);
        valid.setAccessible(true);
        AddChannelFragment form = new AddChannelFragment();
        for (String code : new String[] {"g83-keu-fic-hrv", "u5n-7qe-w2d-k4m", "h2t-9ba-mq4-xrc"}) {
            assertTrue(code, (Boolean) valid.invoke(form, code));
            // Index 14 is the last character of a 15-character code such as g83-keu-fic-hrv. It is
            // changed to the next character, with z becoming a, so a changed check letter must be
            // rejected.
            char wrong = code.charAt(14) == 'z' ? 'a' : (char) (code.charAt(14) + 1);
            assertFalse(code, (Boolean) valid.invoke(form, code.substring(0, 14) + wrong));
        }
        // Each of 50 generated codes must be four hyphen-joined groups of three lower-case letters
        // or digits, and must pass the same check.
        for (int i = 0; i < 50; i++) {
            String code = MiscClass.getInstance().CreateDeclanCode();
            assertTrue(code, code.matches("[a-z0-9]{3}(-[a-z0-9]{3}){3}") && (Boolean) valid.invoke(form, code));
        }
    }

    @Test
    public void hebrewVowelsAreRemovedAndNothingElse() {
        MiscClass misc = MiscClass.getInstance();
        // Marks are stripped while base letters and the space stay, and text with no Hebrew comes
        // back unchanged.
        assertEquals("שלום", misc.RemoveHebrewVowels("שָׁלוֹם"));
        assertEquals("בוקר טוב", misc.RemoveHebrewVowels("בּוֹקֶר טוֹב"));
        assertEquals("bonne nuit", misc.RemoveHebrewVowels("bonne nuit"));
    }

    @Test
    public void wordFilesGiveEachWordItsPartsAndTheGridTheOtherWordsCharacters() {
        // The chinese channel's topics are set up here because setUp only set up french.
        TopicsDataClass.getInstance(null).SetupForChannel("chinese");
        WordFileXWFClass words = WordFileXWFClass.getInstance(null);
        // Both channels' files are copied into memory before any word is read from them.
        words.CopyThreeFilesToMemoryWork("french");
        words.CopyThreeFilesToMemoryWork("chinese");
        // French topic 1 has 12 words, so index 11 is its last.
        assertEquals(12, words.GetNumWords("french", 1));
        ContentValues last = words.GetWordForChannelForTopicIndexForIndex("french", 1, 11);
        assertEquals("à bientôt|null|see you soon|", columns(last, "word", "pronunciation", "meaning"));
        // The record carries the word's sound as bytes, 3084 of them for this entry.
        assertEquals(3084, last.getAsByteArray("sndbytes").length);
        ContentValues chinese = words.GetWordForChannelForTopicIndexForIndex("chinese", 1, 6);
        assertEquals("早上好_早上好|zǎoshang hǎo|good morning|", columns(chinese, "word", "pronunciation", "meaning"));

        // every distinct character of the topic's other words (word 0 is 你好_你好), in order
        assertEquals(Arrays.asList("再见_見请請谢謝对對不早上好晚安起没关系沒關係客气氣".split("")), words.GetCharacterArrayForTopic("chinese", 1, 0));
    }
}
