/*
 * Exercises channel deletion, a server-flagged user, a lapsed subscription and the re-fetch at
 * start, all under Robolectric with TestApp's stub server. startWithAddedChannels installs
 * channels through ChannelDataClass.AddChannel, using the server's own details for each code. It
 * waits for each channel to reach added, then restarts, so each test begins with those channels at
 * the top of the list. assertBackOnTheChannelList holds the shared end state of both deletion
 * paths: no record, no folder and the plain 15-row list.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

/** Jobs 17 and 19, and the start's re-fetch of channels left adding or in error. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ChannelManagementTest {

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /** The channel details the server gives for this code (stubs/data/channel_codes.tsv). */
    private static String details(String code) throws Exception {
        // Returns the third tab-separated field of the first line that starts with the code; get
        // throws if no line matches.
        return Files.readAllLines(Paths.get(System.getProperty("appserver.data"), "channel_codes.tsv"), StandardCharsets.UTF_8)
                .stream().filter(l -> l.startsWith(code)).findFirst().get().split("\t")[2];
    }

    private static String type(String ref) {
        return ChannelDataClass.getInstance(null).GetChannelForChannelID(ref).getAsString("type");
    }

    /** Installs channels as the Install button does, waits for their zips, then starts the app again. */
    private static MainFrameActivity startWithAddedChannels(String... refsAndCodes) throws Exception {
        TestApp.start();
        // Arguments come in ref, code pairs; an odd count indexes past the end of the array.
        for (int i = 0; i < refsAndCodes.length; i += 2) {
            String ref = refsAndCodes[i];
            ChannelDataClass.getInstance(null).AddChannel(details(refsAndCodes[i + 1]));
            // Each channel must reach added before the next install starts, so installs never
            // overlap.
            TestApp.waitFor(() -> "added".equals(type(ref)));
        }
        // The returned activity is the restarted one; the first is not used again.
        return TestApp.start();
    }

    private static String alert(MainFrameActivity frame) {
        return ((TextView) frame.findViewById(R.id.alertMainTextView)).getText().toString();
    }

    private static void tap(MainFrameActivity frame, int id) {
        frame.findViewById(id).performClick();
        // Idles 1 s so that dialogs and transitions settle before the next read.
        TestApp.idle(1000);
    }

    private static void assertBackOnTheChannelList(MainFrameActivity frame, String ref) {
        assertNull(ChannelDataClass.getInstance(null).GetChannelForChannelID(ref));
        assertFalse(new File(frame.getFilesDir(), ref).exists());
        assertEquals("Select a channel", ((TextView) frame.findViewById(R.id.mainFrameSubTitleTextView)).getText().toString());
        RecyclerView channels = frame.findViewById(R.id.selectLangaugeRecyclerView);
        // 15 rows with Brazilian on top is the list as it was before any install.
        assertEquals(15, channels.getAdapter().getItemCount());
        assertEquals("Brazilian", ((TextView) channels.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void deleteButtonRemovesAnAddedChannelAndItsFiles() throws Exception {
        MainFrameActivity frame = startWithAddedChannels("schoolfrench", "g83-keu-fic-hrv");
        // An installed channel has word files in its folder, and the delete must remove them.
        assertTrue(new File(frame.getFilesDir(), "schoolfrench/schoolfrench_01.xwf").exists());
        TestApp.tapRow(frame, R.id.selectLangaugeRecyclerView, 0);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.mainFrameDeleteButton).getVisibility());

        tap(frame, R.id.mainFrameDeleteButton);
        assertEquals("Are you sure you want to delete this channel?", alert(frame));
        // The right button confirms the deletion.
        tap(frame, R.id.alertButtonRight);
        assertBackOnTheChannelList(frame, "schoolfrench");
    }

    @Test
    public void nukemeReplyMakesEveryTopicTapShowAnomaly() throws Exception {
        MainFrameActivity frame = TestApp.start();
        // The flag is keyed by the user id the app stored, so the server's next reply to this user
        // carries the nukeme signal.
        TestApp.server.flagAnomaly(UserDataClass.getInstance().GetPrefString("cp_userid"));
        TestApp.openChannel(frame, "french"); // tells the server: setLastAction
        // The taps below depend on the reply having set this preference to 1.
        TestApp.waitFor(() -> UserDataClass.getInstance().GetPrefInteger("cp_nukeme") == 1);

        // Both rows show the same alert, and dismissing it leaves the app on the topic list
        // instead of opening the topic.
        for (int row = 0; row < 2; row++) {
            TestApp.tapRow(frame, R.id.selectTopicRecyclerView, row);
            assertEquals("Anomaly detected", alert(frame));
            tap(frame, R.id.alertButtonLeft);
        }
        assertEquals("selecttopic", UserDataClass.getInstance().GetState().getAsString("mainstate"));
    }

    @Test
    public void lapsedAddChannelSubscriptionAsksToResubscribeThenOffersDelete() throws Exception {
        MainFrameActivity frame = startWithAddedChannels("unispanish", "u5n-7qe-w2d-k4m"); // payment mode 0
        UserDataClass user = UserDataClass.getInstance();
        // With the subscription set, the paid channel opens normally and shows its title.
        user.SetSubbedToChannel("addchannel", System.currentTimeMillis(), "token"); // test-only: as a purchase
        TestApp.tapRow(frame, R.id.selectLangaugeRecyclerView, 0);
        assertEquals("University Spanish", ((TextView) frame.findViewById(R.id.mainFrameTitleTextView)).getText().toString());
        tap(frame, R.id.backImageButton);

        user.RemoveSubForChannel("addchannel"); // what the purchase check does when it has lapsed
        TestApp.tapRow(frame, R.id.selectLangaugeRecyclerView, 0);
        // After the removal, the same tap shows the cancellation alert instead, and the state
        // stays on channel selection.
        assertEquals("Your subscription to Acme Study Plus has been cancelled.", alert(frame));
        assertEquals("selectchannel", user.GetState().getAsString("mainstate"));
        tap(frame, R.id.alertButtonLeft); // No thanks
        // Declining to resubscribe leads to an offer to delete, and the right button accepts it.
        assertEquals("Would you like to delete this channel?", alert(frame));
        tap(frame, R.id.alertButtonRight);
        assertBackOnTheChannelList(frame, "unispanish");
    }

    @Test
    public void channelsLeftAddingOrInErrorAreFetchedAgainAtStart() throws Exception {
        MainFrameActivity frame = startWithAddedChannels("schoolfrench", "g83-keu-fic-hrv", "unispanish", "u5n-7qe-w2d-k4m");
        // as if the app had stopped while fetching one and failed to unpack the other
        ChannelDataClass.getInstance(null).getWritableDatabase().execSQL("UPDATE channels SET type = 'adding' WHERE ref = 'schoolfrench'");
        // Together with the database update above, this leaves one record in adding and one in
        // error. The folders are then emptied, so only a new fetch can bring the files back.
        ChannelDataClass.getInstance(null).SetChannelError("unispanish");
        for (String ref : new String[] {"schoolfrench", "unispanish"}) {
            // Both folders exist because both installs reached added, so listFiles returns their
            // contents.
            for (File f : new File(frame.getFilesDir(), ref).listFiles()) {
                assertTrue(f.delete());
            }
        }

        frame = TestApp.start();
        // The new start must fetch both channels again: both records return to added, and a file
        // from each is back on disk.
        TestApp.waitFor(() -> "added".equals(type("schoolfrench")) && "added".equals(type("unispanish")));
        assertTrue(new File(frame.getFilesDir(), "schoolfrench/schoolfrench_txt.txt").exists());
        assertTrue(new File(frame.getFilesDir(), "unispanish/unispanish_03.xwf").exists());
        assertFalse(UserDataClass.getInstance().UseAudioFeedback()); // the first start's setting is kept
    }
}
