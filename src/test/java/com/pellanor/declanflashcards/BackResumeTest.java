/*
 * Checks navigation under Robolectric by reading the main frame's title and subtitle after each
 * step. One test walks from an exercise and from the review back up to the channel list, using
 * both the on-screen back button and the system Back key. The other restarts the activity with
 * TestApp.start at several points and checks which screen the saved state reopens. The helpers
 * idle and sleep so that timed UI changes finish before each assertion.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The back button walks up one level at a time; a restart reopens the saved topic list or topic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class BackResumeTest {

    /**
     * Reassigned whenever a test restarts the app; the helpers read views from whichever activity
     * is current.
     */
    private MainFrameActivity frame;

    @After
    public void stopServer() throws Exception {
        // Waits in wall-clock time and then runs the looper, so work posted by the timer still
        // runs before the server goes away.
        Thread.sleep(500); // the bottom bar comes back on a timer
        TestApp.idle(500);
        TestApp.stopServer();
    }

    private void assertTitle(String title, String subtitle) {
        assertEquals(title, ((TextView) frame.findViewById(R.id.mainFrameTitleTextView)).getText().toString());
        assertEquals(subtitle, ((TextView) frame.findViewById(R.id.mainFrameSubTitleTextView)).getText().toString());
    }

    private void tap(int id) throws Exception {
        frame.findViewById(id).performClick();
        // Idle, sleep, idle: the first idle finishes the transition, the sleep lets the real-time
        // timer fire, and the last idle runs what it posted.
        TestApp.idle(1000);
        Thread.sleep(400); // the bottom bar comes back on a timer
        TestApp.idle(500);
    }

    private void openFrench() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, "french");
    }

    @Test
    public void backGoesUpFromExerciseAndReviewToTheChannelList() throws Exception {
        openFrench();
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 0);
        tap(R.id.topicMainEx1ButtonLayout);
        assertTitle("Word Multichoice", "Greetings");
        tap(R.id.backImageButton);
        assertTitle("Current Topic", "Greetings");
        assertNotNull(frame.findViewById(R.id.topicMainNameTextView));
        View bottomBar = frame.findViewById(R.id.mainFrameBottomBarLayout);
        // Polls, idling each time, until the bar has a height, meaning the layout has been redone
        // after returning to the topic.
        TestApp.waitFor(() -> { // options and help are back
            TestApp.idle(100);
            return bottomBar.getHeight() > 0;
        });

        tap(R.id.topicMainReviewButtonLayout);
        assertTitle("Reviewing Learning List", "Greetings");
        tap(R.id.backImageButton);
        assertTitle("Current Topic", "Greetings");

        // the system Back key takes the same steps
        tap(R.id.topicMainEx2ButtonLayout);
        // Calling onBackPressed directly takes the system Back path instead of the button's click
        // handler.
        frame.onBackPressed();
        TestApp.idle(1000);
        assertTitle("Current Topic", "Greetings");
        // The saved state follows the screen, which is what a restart reads.
        assertEquals("topicmain", UserDataClass.getInstance().GetState().getAsString("mainstate"));
        TestApp.waitFor(() -> {
            TestApp.idle(100);
            return bottomBar.getHeight() > 0;
        });

        // A second Back leaves the topic for that channel's topic list.
        frame.onBackPressed();
        TestApp.idle(1000);
        assertTitle("French", "111 Topics : 440 Words");
        assertNotNull(frame.findViewById(R.id.selectTopicRecyclerView));

        tap(R.id.backImageButton);
        assertTitle("Acme Study", "Select a channel");
        assertNotNull(frame.findViewById(R.id.selectLangaugeRecyclerView));
        assertEquals(View.GONE, frame.findViewById(R.id.backImageButton).getVisibility());
        frame.onBackPressed(); // the system Back key leaves the app from here
        // Checked at once: leaving the app needs no idling.
        assertTrue(frame.isFinishing());
    }

    @Test
    public void restartReopensTheSavedTopicListAndTopic() throws Exception {
        openFrench();
        // A start right after opening the channel must land on its topic list, with the back
        // button shown.
        frame = TestApp.start();
        assertTitle("French", "111 Topics : 440 Words");
        assertEquals(5, ((RecyclerView) frame.findViewById(R.id.selectTopicRecyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.backImageButton).getVisibility());

        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 1);
        // Tapping row 1 saves that topic, so the next start opens it directly.
        frame = TestApp.start();
        assertTitle("Current Topic", "Food");
        assertEquals("Food", ((TextView) frame.findViewById(R.id.topicMainNameTextView)).getText().toString());

        // a review left open reopens its topic
        tap(R.id.topicMainReviewButtonLayout);
        // A restart from the review reopens the topic rather than the review, and Back from there
        // still reaches the topic list.
        frame = TestApp.start();
        assertTitle("Current Topic", "Food");
        tap(R.id.backImageButton);
        assertTitle("French", "111 Topics : 440 Words");
    }
}
