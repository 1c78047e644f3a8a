/*
 * Shows the user's Google Play subscriptions in a settings panel and lets the user close the panel
 * or go back to the settings menu. When the view is created, QueryPurchases connects a
 * BillingClient and, once setup succeeds, packs every subscription purchase's text into one string
 * joined by "####". ShowHistoricPurchases parses that string by field position, matches each
 * product to a channel, and also lists as cancelled any product ids stored in preferences that no
 * purchase matched. The close paths (tapping the top view or flinging the content) run
 * animateClose, which removes the fragment when its fade ends.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The fragment registers itself as the BillingClient's purchase listener, so it has to implement
 * onPurchasesUpdated.
 */
public class SettingsSubscriptionsFragment extends Fragment  implements PurchasesUpdatedListener {

    private SettingsSubscriptionsFragmentListener listener = null;
    private BillingClient billingClient = null;
    /**
     * Holds the purchases' text, each followed by "####". It is rebuilt on every query, so an
     * earlier result is never mixed in.
     */
    private StringBuilder jsonString;
    public void setSettingsSubscriptionsFragmentListener(SettingsSubscriptionsFragmentListener settingsSubscriptionsFragmentListener) {
        this.listener = settingsSubscriptionsFragmentListener;
    }
    private GestureDetectorCompat mDetector;
    public interface SettingsSubscriptionsFragmentListener {
        void swipeClose();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detector is created here so that it already exists when onViewCreated sends the
        // content layout's touches to it.
        mDetector = new GestureDetectorCompat(getContext(), new SettingsSubscriptionsFragment.MyGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView titleTextView = ((TextView) view.findViewById(R.id.settingsSubscriptionsTitleTextView));
        titleTextView.setText("Subscriptions");

        final View topView = view.findViewById(R.id.settingsSubscriptionsTopView);
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the view means a second tap cannot start another close animation,
                // which would commit a second remove of the same fragment.
                topView.setEnabled(false);
                animateClose(view);
            }
        });

        final ImageButton imageButton = ((ImageButton) view.findViewById(R.id.settingsSubscriptionsImageButton));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// Replace with parent menu fragment
                SettingsFragment newFrag = new SettingsFragment();
                Bundle args = new Bundle();
                args.putInt("animateup",0);
                newFrag.setArguments(args);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The first pair of animations slides the settings fragment in from the left and
                // this panel out to the right.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right,R.anim.slide_in_right,R.anim.slide_out_left);
                // Replacing the fragment in mainframeLayout takes this panel out of the container,
                // so no close animation is needed on this path.
                fragmentTransaction.replace(R.id.mainframeLayout, newFrag);
                fragmentTransaction.commit();
            }
        });


        LinearLayout contentLayout = view.findViewById(R.id.settingsSubscriptionsContentLayout);
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                mDetector.onTouchEvent(motionEvent);
                // Returning true keeps the rest of each gesture coming to this listener, so the
                // detector sees the whole motion and can recognise a fling.
                return true;
            }
        });


        final TextView contactTextView = ((TextView) this.getView().findViewById(R.id.settingsSubscriptionsTextView));
        contactTextView.setText("");
        final TextView manageTextView = view.findViewById(R.id.settingsSubscriptionsManageTextView);
        manageTextView.setText(Html.fromHtml("Manage your subscriptions <a href=\"https://play.google.com/store/account/subscriptions\">here</a>."));
        // Without LinkMovementMethod the anchor in the HTML would be drawn but would not respond
        // to taps.
        manageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The query finishes asynchronously, so the progress bar stays visible until
        // ShowHistoricPurchases hides it.
        QueryPurchases();

    }



    private void animateClose(View view) {
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.settingsSubscriptionsContentLayout);
        // Only the height scales, from 1 to 0.01, and the pivot sits at 100% of the view's size,
        // so the content collapses down toward its bottom edge.
        ScaleAnimation a1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a1.setDuration(250);
        contentLayout.startAnimation(a1);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.settingsSubscriptionsMainLayout);
        // The fade lasts the same 250 ms as the scale, so both animations finish together.
        AlphaAnimation a2 = new AlphaAnimation(1,0);
        a2.setDuration(250);

        a2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The fragment is removed only after the fade ends, so the panel stays on screen
                // for the whole animation.
                fragmentTransaction.remove(SettingsSubscriptionsFragment.this);
                fragmentTransaction.commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        mainLayout.startAnimation(a2);


    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Every fling closes the panel, whatever its direction or speed, because neither
            // velocity is checked.
            animateClose(getView());
            return true;
        }
    }






    public void QueryPurchases() {

        jsonString = new StringBuilder();

        // The builder uses the host activity, so this call needs the fragment to be attached.
        billingClient = BillingClient.newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener(SettingsSubscriptionsFragment.this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup returns anything other than OK, nothing further happens: the progress
                // bar keeps spinning and the text stays empty.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    jsonString = new StringBuilder();
                    if (result != null) {
                        if (result.getPurchasesList() != null) {
                            for (Purchase purchase : result.getPurchasesList()) {
                                // The "####" separator is appended after every purchase, including
                                // the last one, so the string always ends with it unless there are
                                // no purchases.
                                jsonString.append(purchase.toString()).append("####");
                            }
                        }
                    }

                    // With no purchases this passes an empty string, and ShowHistoricPurchases
                    // then relies only on the ids stored in preferences.
                    ShowHistoricPurchases(jsonString.toString());

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    private void ShowHistoricPurchases(String json) {

        ((ProgressBar) this.getView().findViewById(R.id.settingsSubscriptionsProgressBar)).setVisibility(View.GONE);

        String s = json;

        TextView contactTextView = ((TextView) this.getView().findViewById(R.id.settingsSubscriptionsTextView));
        contactTextView.setMovementMethod(new ScrollingMovementMethod());


        // Subscription product ids stored in the preferences for each channel
        List<String> matchedSubIds = new ArrayList<>();
        // Each channel's stored product id is read from the preference key "cp_subproductid_"
        // followed by the channel id. Channels with no stored value are skipped.
        for (String channelID : ChannelDataClass.getInstance(null).GetAllChannelIDs()) {
            ContentValues channel = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelID);
            String subproductid = "cp_subproductid_" + channelID;
            String subscription = UserDataClass.getInstance().GetPrefString(subproductid);
            if(  subscription != null) {
                matchedSubIds.add(subscription);
            }
        }


        // Both sources are checked, so a subscription recorded only in preferences still produces
        // output even when Play returns no purchases.
        if( json.length() > 0 || matchedSubIds.size() > 0) {

            StringBuilder contain = new StringBuilder("");

            if(json.length() > 0) {

                // String.split drops trailing empty strings, so "A####B####" gives exactly ["A",
                // "B"] and the final separator does not create an empty entry.
                List<String> jsonlist = Arrays.asList(s.split("####"));

                int i = 0;
                while (i < jsonlist.size()) {
                    contain.append("<p>");
                    // Product id, purchase time and auto-renewing flag are read by position from the purchase's text
                    List<String> containContents = Arrays.asList(jsonlist.get(i).split(","));

                    // Index 1 of the ":" split is taken as the value. For a piece like
                    // "productId":"x_monthly", the value is "x_monthly" once its quotes are
                    // stripped on the next line.
                    List<String> containProductId = Arrays.asList(containContents.get(2).split(":"));
                    // A list from Arrays.asList allows set but not add or remove, so the cleaned
                    // value replaces the raw one in place.
                    containProductId.set(1, containProductId.get(1).replaceAll("\"", ""));
                    String productChannelID = ChannelDataClass.getInstance(null).GetChannelIDForSub(containProductId.get(1));
                    ContentValues channel = ChannelDataClass.getInstance(null).GetChannelForChannelID(productChannelID);
                    contain.append("<strong>Product</strong>: ");
                    // Any product id containing "monthly" is shown as monthly, and every other id
                    // is shown as annual.
                    if(containProductId.get(1).contains("monthly")) {
                        contain.append(channel.getAsString("name")).append(" Monthly Subscription");
                    }
                    else {
                        contain.append(channel.getAsString("name")).append(" Annual Subscription");
                    }
                    if (matchedSubIds.contains(containProductId.get(1))) {
                        // A product that has a purchase is taken off the stored list so it is not
                        // listed again as cancelled. Only one occurrence is removed.
                        matchedSubIds.remove(containProductId.get(1));
                    }
                    contain.append("<br>");

                    List<String> purchaseTime = Arrays.asList(containContents.get(3).split(":"));
                    purchaseTime.set(1, purchaseTime.get(1).replaceAll("\"", ""));
                    // The value is read as milliseconds since the epoch, the unit that Timestamp
                    // expects. It is printed through Date's default toString.
                    long purchaseTimeUnix = Long.parseLong(purchaseTime.get(1));
                    Timestamp ts = new Timestamp(purchaseTimeUnix);
                    Date date1 = new Date(ts.getTime());
                    contain.append("<strong>Subscriber since</strong>: ").append(date1);
                    contain.append("<br>");

                    List<String> containAutoRenewing = Arrays.asList(containContents.get(6).split(":"));
                    containAutoRenewing.set(1, containAutoRenewing.get(1).replaceAll("\"", ""));
                    contain.append("<strong>Subscription status</strong>: ");
                    // Only the exact text "true" at field position 6 counts as auto-renewing. Any
                    // other value is shown as Cancelled.
                    if (containAutoRenewing.get(1).equals("true")) {
                        contain.append("Autorenewing");
                    } else {
                        contain.append("Cancelled");
                    }

                    i += 1;
                    contain.append("</p>");

                }
            }

            // Stored subscriptions without an active purchase are listed as cancelled
            int i = 0;
            // What is left here are stored ids that no returned purchase matched. They are listed
            // without a start date and always shown as Cancelled.
            while (i < matchedSubIds.size()) {

                String productChannelID = ChannelDataClass.getInstance(null).GetChannelIDForSub(matchedSubIds.get(i));
                ContentValues channel = ChannelDataClass.getInstance(null).GetChannelForChannelID(productChannelID);

                String productName;
                if(matchedSubIds.get(i).contains("monthly")) {
                    productName = channel.getAsString("name") + " Monthly Subscription";
                }
                else {
                    productName = channel.getAsString("name") + " Annual Subscription";
                }

                contain.append("<p>");
                contain.append("<strong>Product</strong>: ").append(productName).append("<br>");
                contain.append("<strong>Subscription status</strong>: Cancelled");
                contain.append("</p>");
                i += 1;
            }

            // All paragraphs are built as HTML first and set in one call, and the
            // ScrollingMovementMethod set above lets a long list scroll inside the TextView.
            contactTextView.setText(Html.fromHtml(contain.toString()));

        }
        else {
            // The message is drawn in a light grey so the empty state looks different from a real
            // list.
            contactTextView.setTextColor(Color.parseColor("#cdcdcd"));
            contactTextView.setText("No subscriptions found.");
        }

    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

    }


}
