/*
 * Checks the overlay panels: Help, Settings with its Subscriptions page, and the purchase offer
 * shown for a locked topic. tap clicks a view and idles for a second so the panel can open or
 * close before the next check. fling sends a fast synthetic downward swipe. A panel counts as
 * closed once its main layout can no longer be found in the activity.
 */
package com.pellanor.declanflashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** Help, Settings with Subscriptions, and the purchase offer of a locked topic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class OverlaysTest {

    /**
     * Set by each test and read by the helpers below.
     */
    private MainFrameActivity frame;

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    private String text(int id) {
        return ((TextView) frame.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        frame.findViewById(id).performClick();
        // A full second lets the panel's open or close finish before the next assertion reads
        // views.
        TestApp.idle(1000);
    }

    /** A quick swipe down over the panel's top edge, which its gesture detector reads as a fling. */
    private void fling(int id) {
        View v = frame.findViewById(id);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The touch starts 5 px below the view's top, at its horizontal centre.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Four moves, 10 ms apart and 100 px each, followed by the up event at 50 ms and y 505:
        // 500 px in 50 ms, far faster than the platform's minimum fling velocity.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 5 + 100 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 505, 0));
        TestApp.idle(1000);
    }

    @Test
    public void helpShowsHelpPageAndClosesOnTapOrFling() throws Exception {
        frame = TestApp.start();
        tap(R.id.mainFrameHelpButton);
        assertEquals("Help", text(R.id.helpTitleTextView));
        WebView page = frame.findViewById(R.id.keyboardhelpWebView);
        // The shadow WebView only records the URL it was given, so the asset's presence is checked
        // separately by reading its bytes.
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = frame.getAssets().open("help.html")) {
            assertTrue(in.readAllBytes().length > 0);
        }
        tap(R.id.helpTopView);
        // A null lookup shows that the Help panel's views have been removed from the hierarchy.
        assertNull(frame.findViewById(R.id.helpMainLayout));

        tap(R.id.mainFrameHelpButton);
        fling(R.id.helpContentLayout);
        assertNull(frame.findViewById(R.id.helpMainLayout));
    }

    @Test
    public void settingsAndSubscriptionsOpenReturnAndClose() throws Exception {
        frame = TestApp.start();
        tap(R.id.mainFrameOptionsButton);
        assertEquals("Settings", text(R.id.settingsTitleTextView));
        tap(R.id.settingsSubscriptionsRowLayout);
        assertEquals("Subscriptions", text(R.id.settingsSubscriptionsTitleTextView));
        // Subscriptions replaces Settings instead of stacking over it.
        assertNull(frame.findViewById(R.id.settingsMainLayout));
        tap(R.id.settingsSubscriptionsImageButton);
        // The Subscriptions back button brings Settings back and removes Subscriptions.
        assertEquals("Settings", text(R.id.settingsTitleTextView));
        assertNull(frame.findViewById(R.id.settingsSubscriptionsMainLayout));
        tap(R.id.settingsTopView);
        assertNull(frame.findViewById(R.id.settingsMainLayout));

        tap(R.id.mainFrameOptionsButton);
        tap(R.id.settingsSubscriptionsRowLayout);
        // Tapping outside Subscriptions closes both levels at once.
        tap(R.id.settingsSubscriptionsTopView);
        assertNull(frame.findViewById(R.id.settingsSubscriptionsMainLayout));
        assertNull(frame.findViewById(R.id.settingsMainLayout));

        tap(R.id.mainFrameOptionsButton);
        fling(R.id.settingsContentLayout);
        assertNull(frame.findViewById(R.id.settingsMainLayout));
        tap(R.id.mainFrameOptionsButton);
        tap(R.id.settingsSubscriptionsRowLayout);
        fling(R.id.settingsSubscriptionsContentLayout);
        assertNull(frame.findViewById(R.id.settingsSubscriptionsMainLayout));
    }

    @Test
    public void lockedTopicOffersPurchaseButBuysNothingUnpaid() throws Exception {
        frame = TestApp.start();
        TestApp.openChannel(frame, "french");
        // The fourth topic row is the locked one that opens the purchase offer.
        TestApp.tapRow(frame, R.id.selectTopicRecyclerView, 3);

        assertEquals("Unlock Words for French", text(R.id.inapppurchaseTopTitleTextView));
        assertEquals("Unlock all 111 French topics and over 440 words!", text(R.id.inapppurchaseMainTextView));
        assertTrue(text(R.id.subscriptionConditionsTextView).startsWith("Payment will be charged"));
        // The main state stays on the topic list, so the offer is an overlay and not a new screen.
        assertEquals("selecttopic", UserDataClass.getInstance().GetState().getAsString("mainstate"));

        Thread.sleep(500); // the billing library answers
        TestApp.idle(500);
        // An empty price and a hidden monthly text show that no product details arrived from the
        // billing library.
        assertEquals("", text(R.id.inapppurchasePriceTextView));
        assertEquals(View.GONE, frame.findViewById(R.id.inapppurchaseMonthlyTextLayout).getVisibility());
        tap(R.id.inapppurchaseMonthlyLayout);
        // With no price, tapping the monthly option leaves the Restore button showing.
        assertEquals(View.VISIBLE, frame.findViewById(R.id.inapppurchaseRestoreButton).getVisibility());
        tap(R.id.inapppurchaseRestoreButton);
        Thread.sleep(500);
        TestApp.idle(500);
        // Restore finds no purchase, so the channel's subscription status stays 0.
        assertEquals(0, UserDataClass.getInstance().GetChannelSubStatus("french"));

        fling(R.id.inapppurchaseContentLayout);
        assertNull(frame.findViewById(R.id.inapppurchaseMainLayout));
    }
}
