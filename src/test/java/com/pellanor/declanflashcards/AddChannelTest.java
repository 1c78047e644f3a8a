/*
 * Drives the add-channel overlay under Robolectric against the stub server that TestApp starts.
 * Each test opens the form from the last row of the channel list, submits codes, and checks the
 * resulting text, files and channel records. The submit helper waits until either the button is
 * enabled again (a refusal or failure) or the details panel shows (a found code). The three tests
 * cover installing a free channel and its topics; refused, failing, paid and abandoned lookups;
 * and a code for a channel already installed.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;

/** Job 16: add a channel by code through the Add Channel overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AddChannelTest {

    /**
     * Both codes must exist in the stub server's data: FREE installs without a subscription, while
     * PAID needs the add-channel subscription.
     */
    private static final String FREE = "g83-keu-fic-hrv";   // schoolfrench, payment mode 1
    private static final String PAID = "u5n-7qe-w2d-k4m";   // unispanish, payment mode 0

    @After
    public void stopServer() {
        // Runs after every test, including a failing one.
        TestApp.stopServer();
    }

    private static String text(MainFrameActivity frame, int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private static void openForm(MainFrameActivity frame) {
        RecyclerView channels = frame.findViewById(R.id.selectLangaugeRecyclerView);
        // The add-channel entry is the last row of the channel list, so its index is the item
        // count minus one.
        TestApp.tapRow(frame, R.id.selectLangaugeRecyclerView, channels.getAdapter().getItemCount() - 1);
    }

    /** Types a code, submits it and waits for the answer: the button back (refused) or the details (found). */
    private static void submit(MainFrameActivity frame, String code) throws InterruptedException {
        ((EditText) frame.findViewById(R.id.addChannelEditText)).setText(code);
        View button = frame.findViewById(R.id.addChannelSubmitButton);
        button.performClick();
        // Either condition ends the wait. The 600 ms idle afterwards lets the fades settle before
        // assertions read the views.
        TestApp.waitFor(() -> button.isEnabled() || frame.findViewById(R.id.addChannelDetailsLayout).getVisibility() == View.VISIBLE);
        TestApp.idle(600);
    }

    @Test
    public void freeChannelCodeInstallsAChannelWhoseTopicsAllOpen() throws Exception {
        MainFrameActivity frame = TestApp.start();
        openForm(frame);
        submit(frame, FREE);
        assertEquals("School French", text(frame, R.id.addChannelDetailsTitleTextView));
        assertEquals("Hillside School", text(frame, R.id.addChannelDetailsOwnerTextView));
        assertEquals("Year 9 French vocabulary", text(frame, R.id.addChannelDetailsDetailsTextView));
        // The channel's logo is saved into a folder named after its ref before Install is tapped.
        assertTrue(new File(frame.getFilesDir(), "schoolfrench/schoolfrench.png").length() > 0);
        assertNotNull(((ImageView) frame.findViewById(R.id.addChannelDetailsImageView)).getDrawable());

        frame.findViewById(R.id.addChannelDetailsInstallButton).performClick();
        ChannelDataClass channels = ChannelDataClass.getInstance(null);
        // Right after the click, the new channel sits at index 0 still in the adding state; its
        // data arrives later.
        ContentValues first = channels.GetChannelAtIndex(0);
        assertEquals("schoolfrench", first.getAsString("ref"));
        assertEquals("adding", first.getAsString("type"));
        TestApp.idle(1000);
        RecyclerView list = frame.findViewById(R.id.selectLangaugeRecyclerView);
        // One more than the 15 rows that ChannelManagementTest expects once this channel is
        // deleted, with the new channel first.
        assertEquals(16, list.getAdapter().getItemCount());
        assertEquals("School French", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewName)).getText().toString());
        assertNull(frame.findViewById(R.id.addChannelEditText)); // the overlay closed
        // The install counts as done only when the server has marked the code used and the record
        // has moved from adding to added. Only then is the word file checked.
        TestApp.waitFor(() -> TestApp.server.codeUsed(FREE)
                && "added".equals(channels.GetChannelForChannelID("schoolfrench").getAsString("type")));
        assertTrue(new File(frame.getFilesDir(), "schoolfrench/schoolfrench_txt.txt").exists());

        TestApp.tapRow(frame, R.id.selectLangaugeRecyclerView, 0);
        assertEquals("School French", text(frame, R.id.mainFrameTitleTextView));
        assertEquals("3 Topics : 22 Words", text(frame, R.id.mainFrameSubTitleTextView));
        String[] names = {"At School", "Weather", "Hobbies"};
        for (int i = 0; i < names.length; i++) {
            TestApp.tapRow(frame, R.id.selectTopicRecyclerView, i);
            assertEquals(names[i], text(frame, R.id.topicMainNameTextView));
            // Each topic's stored word count must match the words read from its word file. Word
            // files are numbered from 1 while topic rows start at 0, hence i + 1.
            int words = TopicsDataClass.getInstance(null).GetTopicForChannelAtIndex("schoolfrench", i).getAsInteger("number");
            assertEquals(words, WordFileXWFClass.getInstance(null).GetNumWords("schoolfrench", i + 1));
            // Back returns to the topic list; the 1 s idle lets the transition finish before the
            // next row is tapped.
            frame.findViewById(R.id.backImageButton).performClick();
            TestApp.idle(1000);
        }
    }

    @Test
    public void badCodesAreRefusedAndAPaidChannelNeedsTheSubscription() throws Exception {
        MainFrameActivity frame = TestApp.start();
        openForm(frame);
        View feedback = frame.findViewById(R.id.addChannelFeedbackLayout);

        ((EditText) frame.findViewById(R.id.addChannelEditText)).setText("");
        // An empty code changes nothing visible: the feedback stays hidden.
        frame.findViewById(R.id.addChannelSubmitButton).performClick();
        TestApp.idle(500);
        assertEquals(View.GONE, feedback.getVisibility());

        // a wrong check letter is refused at once, without asking the server
        ((EditText) frame.findViewById(R.id.addChannelEditText)).setText("g83-keu-fic-hrx");
        frame.findViewById(R.id.addChannelSubmitButton).performClick();
        // The text is checked before any idling, which shows the check letter is tested
        // synchronously; only the visibility waits for the fade.
        assertEquals("Invalid code", text(frame, R.id.addChannelFeedbackTextView));
        TestApp.idle(500);
        assertEquals(View.VISIBLE, feedback.getVisibility());

        // Each code is paired with the message the server's refusal must show, and the details
        // panel must stay hidden for every one.
        String[][] refused = {{"zz1-234-567-89a", "Invalid code"}, {"h2t-9ba-mq4-xrc", "This code has expired."},
                {"p7r-e3k-v9a-2cf", "This code has already been used."}};
        for (String[] r : refused) {
            submit(frame, r[0]);
            // The code is passed as the assertion message so that a failure names the code.
            assertEquals(r[0], r[1], text(frame, R.id.addChannelFeedbackTextView));
            assertEquals(View.GONE, frame.findViewById(R.id.addChannelDetailsLayout).getVisibility());
        }

        // the server gone once the code is found: the logo can't come, and the form is back for another try
        ((EditText) frame.findViewById(R.id.addChannelEditText)).setText(PAID);
        frame.findViewById(R.id.addChannelSubmitButton).performClick();
        // Stopping the server between the lookup reply and the logo fetch makes the logo request
        // fail; the form must then re-enable both the button and the field.
        TestApp.drain();
        TestApp.stopServer();
        TestApp.waitFor(() -> frame.findViewById(R.id.addChannelSubmitButton).isEnabled());
        assertTrue(frame.findViewById(R.id.addChannelEditText).isEnabled());
        // Brings the server back for the remaining submissions.
        TestApp.server();

        submit(frame, PAID);
        assertEquals("University Spanish", text(frame, R.id.addChannelDetailsTitleTextView));
        frame.findViewById(R.id.addChannelDetailsInstallButton).performClick();
        TestApp.idle(1000);
        // Without the subscription, Install adds no record and leaves the code unused on the
        // server.
        assertNull(ChannelDataClass.getInstance(null).GetChannelForChannelID("unispanish"));
        assertFalse(TestApp.server.codeUsed(PAID));

        // Dismiss must reset the form: an empty, enabled field, with the enter-code panel shown
        // instead of the details.
        frame.findViewById(R.id.addChannelDetailsDismissButton).performClick();
        TestApp.idle(1000);
        EditText field = frame.findViewById(R.id.addChannelEditText);
        assertEquals("", field.getText().toString());
        assertTrue(field.isEnabled());
        assertEquals(View.GONE, frame.findViewById(R.id.addChannelDetailsLayout).getVisibility());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.addChannelEnterCodeLayout).getVisibility());

        // with the add-channel subscription (test-only: set as a purchase would) it installs
        UserDataClass.getInstance().SetSubbedToChannel("addchannel", System.currentTimeMillis(), "token");
        submit(frame, PAID);
        frame.findViewById(R.id.addChannelDetailsInstallButton).performClick();
        // With the subscription, the channel is put at index 0 at once, before the server confirms
        // the code.
        assertEquals("unispanish", ChannelDataClass.getInstance(null).GetChannelAtIndex(0).getAsString("ref"));
        TestApp.waitFor(() -> TestApp.server.codeUsed(PAID)
                && "added".equals(ChannelDataClass.getInstance(null).GetChannelForChannelID("unispanish").getAsString("type")));

        // the form closed while the server looks the code up: its answer finds no form, and nothing breaks
        openForm(frame);
        Semaphore hold = new Semaphore(0);
        // This task holds AsyncTask's serial executor until release, so an AsyncTask lookup
        // started by the click waits until after the top-view tap has closed the overlay.
        AsyncTask.execute(hold::acquireUninterruptibly);
        ((EditText) frame.findViewById(R.id.addChannelEditText)).setText(FREE);
        frame.findViewById(R.id.addChannelSubmitButton).performClick();
        frame.findViewById(R.id.addchannelTopView).performClick();
        TestApp.idle(1000);
        hold.release();
        TestApp.drain();
        TestApp.idle(1000);
        // The late reply must not reopen or touch the overlay.
        assertNull(frame.findViewById(R.id.addChannelEditText));
    }

    @Test
    public void codeForAnInstalledChannelSaysAlreadyInstalled() throws Exception {
        MainFrameActivity frame = TestApp.start();
        // Takes the details field, the third tab-separated column, from the stub server's line for
        // FREE; this is the data the server returns for that code.
        String line = Files.readAllLines(Paths.get(System.getProperty("appserver.data"), "channel_codes.tsv"), StandardCharsets.UTF_8)
                .stream().filter(l -> l.startsWith(FREE)).findFirst().get();
        // Installs directly, as the Install button would, so that the next start sees the channel
        // already added.
        ChannelDataClass.getInstance(null).AddChannel(line.split("\t")[2]);
        TestApp.waitFor(() -> "added".equals(ChannelDataClass.getInstance(null).GetChannelForChannelID("schoolfrench").getAsString("type")));
        frame = TestApp.start(); // the app again, with the channel installed

        openForm(frame);
        submit(frame, FREE);
        frame.findViewById(R.id.addChannelDetailsInstallButton).performClick();
        TestApp.idle(1000);
        // Installing a second time shows an alert, adds no row (still 16) and leaves the code
        // unused.
        assertEquals("This channel is already installed", text(frame, R.id.alertMainTextView));
        assertEquals(16, ChannelDataClass.getInstance(null).GetNumChannels());
        assertFalse(TestApp.server.codeUsed(FREE));
    }
}
