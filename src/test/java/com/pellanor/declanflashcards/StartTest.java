/*
 * Starts the app through TestApp and checks the first screen: the title, the subtitle, fifteen
 * channel tiles ending in Add Channel, and the french channel's image on disk. It then waits until
 * the server knows the stored user id and has recorded exactly one use for it.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartTest {

    /**
     * findViewHolderForAdapterPosition only finds rows that are laid out, so positions 0 and 14
     * both have to fit on the 1000dp-high screen.
     */
    private static String tileName(RecyclerView channels, int position) {
        return ((TextView) channels.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewName)).getText().toString();
    }

    @Test
    public void startShowsTheChannelListAndRegistersTheUser() throws Exception {
        MainFrameActivity frame = TestApp.start();

        assertEquals("Acme Study", ((TextView) frame.findViewById(R.id.mainFrameTitleTextView)).getText().toString());
        assertEquals("Select a channel", ((TextView) frame.findViewById(R.id.mainFrameSubTitleTextView)).getText().toString());
        RecyclerView channels = frame.findViewById(R.id.selectLangaugeRecyclerView);
        assertEquals(15, channels.getAdapter().getItemCount());
        assertEquals("Brazilian", tileName(channels, 0));
        assertEquals("Add Channel", tileName(channels, 14));
        assertTrue(new File(frame.getFilesDir(), "french/french.png").length() > 0);

        String userid = UserDataClass.getInstance().GetPrefString("cp_userid");
        TestApp.waitFor(() -> TestApp.server.hasUser(userid) && TestApp.server.uses(userid) == 1);
    }
}
