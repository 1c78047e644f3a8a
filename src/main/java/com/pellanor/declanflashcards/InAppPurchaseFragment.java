/*
 * Shows a purchase sheet for the channel given by the "channelid" argument, with its logo, title,
 * word counts, legal text and a price tile, grown up from the bottom and faded in. On view
 * creation it sets up the billing helper and registers one listener, and that listener's "type"
 * value drives everything afterwards. A "prices" result for this channel's product fills in the
 * price and shows it. A cancel or error re-enables the tile. A "restored" or "purchased" result
 * records the purchase and shows an alert. Closing, by a fling or by the alert's button, shrinks
 * the sheet and removes the fragment once the fade ends.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InAppPurchaseFragment extends Fragment {

    private String g_channelid;
    private String g_productid;
    private int g_topicindex;

    private InAppPurchaseClass inAppPurchaseClass;

    /**
     * Stays -1 until a price result for this channel's product arrives; the tile's click handler
     * ignores taps while it holds -1, so no purchase can start before a price is shown.
     */
    private long monthlyPrice = -1;

    private GestureDetectorCompat mDetector;

    /**
     * Each newline is doubled at display time and the second newline of each pair is shrunk, so
     * this single string shows as two paragraphs with a small gap.
     */
    private static String completeString = "Payment will be charged to your iTunes account at confirmation of purchase. You can manage your purchase by accessing your iTunes & App Store Account Settings after purchase.\nAll personal data is handled under the terms and conditions of Sample Studio's privacy policy. More details can be found here: http://www.samplestudio.example/privacy/ and http://www.samplestudio.example/termsofuse/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        g_channelid = getArguments().getString("channelid");
        g_topicindex = getArguments().getInt("topicindex");

        // Price results whose productId differs from this value are ignored, and it is also the
        // label passed with each logged action.
        g_productid = ChannelDataClass.getInstance(getContext()).GetInAppProductID(g_channelid);

        // Fed only from the content layout's touch listener, which is set in onViewCreated.
        mDetector = new GestureDetectorCompat(getContext(), new InAppPurchaseFragment.MyGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_inapppurchase, container, false);
    }

    /**
     * Looks up a static field named resName on the generated resource class c by reflection and
     * returns its int value; getInt ignores its argument for a static field. Any failure, such as
     * no field of that name, prints the trace and returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UserDataClass.getInstance().GetChannelSubStatus(g_channelid);

        LinearLayout priceTextLayout = view.findViewById(R.id.inapppurchaseMonthlyTextLayout);
        // Kept hidden while the progress bar shows, until a matching price result makes it
        // visible.
        priceTextLayout.setVisibility(View.GONE);

        // logo
        ImageView logoImageView = view.findViewById(R.id.inapppurchaseMonthlyImageView);
        // The logo is a mipmap resource whose name equals the channel id, resolved through
        // getResId.
        Drawable drawable = ContextCompat.getDrawable(getContext(), getResId(g_channelid, R.mipmap.class));
        logoImageView.setImageDrawable(drawable);

        // get channel details as cv
        ContentValues cv = ChannelDataClass.getInstance(getContext()).GetChannelForChannelID(g_channelid);

        Log.d("app_log", cv.toString());

        TextView topTitleTextView = view.findViewById(R.id.inapppurchaseTopTitleTextView);
        topTitleTextView.setText("Unlock Words for " + cv.getAsString("name"));

        TextView mainTextView = view.findViewById(R.id.inapppurchaseMainTextView);
        String mainText = "Unlock all " + cv.getAsInteger("numwordfiles").toString() + " " + cv.getAsString("name") + " topics and over " + cv.getAsInteger("numwords").toString() + " words!";
        mainTextView.setText(mainText);

        // subscription conditions
        TextView condTextView = view.findViewById(R.id.subscriptionConditionsTextView);
        // Example: "...after purchase.\nAll personal..." becomes "...after purchase.\n\nAll
        // personal...". The loop finds that pair at start s and end s+2, then sets a 5dp size on
        // [s+1, s+2), the second newline only, so the blank line between the paragraphs is very
        // short.
        String str = completeString.replaceAll("\n", "\n\n");
        SpannableString ss = new SpannableString(str);
        Matcher m = Pattern.compile("\n\n").matcher(str);
        while(m.find()){
            ss.setSpan(new AbsoluteSizeSpan(5,true),m.start()+1, m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        condTextView.setText(ss);


        //Animate in
        final LinearLayout outerLayout = view.findViewById(R.id.inapppurchaseMainLayout);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        outerLayout.startAnimation(anim);

        final LinearLayout layout = view.findViewById(R.id.inapppurchaseContentLayout);
        // Y scale grows from 0.01 to 1 with the pivot at the bottom edge, so the content rises
        // from the bottom; X stays at 1, which makes the X pivot irrelevant. AnimateClose plays
        // the reverse.
        Animation animation = new ScaleAnimation(1f, 1f, 0.01f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(250);
        layout.startAnimation(animation);
        //Gesture detector
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mDetector.onTouchEvent(event);
                // Returning true consumes every touch on the content, so each event reaches the
                // detector and a fling in any direction closes the sheet.
                return true;
            }
        });
        inAppPurchaseClass = InAppPurchaseClass.getInstance(getActivity(), g_channelid);
        inAppPurchaseClass.BillingClientSetup();
        inAppPurchaseClass.SetSubscribeDataClassListener(new InAppPurchaseClass.SubscribeDataClassListener() {
            @Override
            public void SubscribeDataClassListenerCallback(ContentValues results) {
                String sku = results.getAsString("type");
                // The listener branches on "type"; any type other than the five handled here is
                // ignored.
                if (sku.equals("prices"))
                {
                    String pid = results.getAsString("productId");
                    if (pid.equals(g_productid))
                    {
                        // Posting to the main looper makes the view changes run on the UI thread,
                        // whatever thread the billing callback arrives on; view is the one
                        // captured from onViewCreated.
                        Handler handler = new Handler( Looper.getMainLooper() );
                        handler.post( new Runnable(){
                            public void run() {
                                // update button details + hide progress bar and show text
                                TextView priceTextView = view.findViewById(R.id.inapppurchasePriceTextView);
                                priceTextView.setText(results.getAsString("price") + " one time payment");

                                // store price to active button
                                monthlyPrice = results.getAsLong("price_amount_micros");

                                // hide progress and show price text
                                ProgressBar progress = view.findViewById(R.id.inapppurchaseMonthlyProgress);
                                progress.setVisibility(View.GONE);
                                LinearLayout priceTextLayout = view.findViewById(R.id.inapppurchaseMonthlyTextLayout);
                                priceTextLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                else if (sku.equals("user_cancelled")) {
                    // Undoes the dimming applied when the tile was tapped, so the user can try
                    // again.
                    EnablePurchaseLayouts(true);
                }
                else if (sku.equals("some_error")) {
                    EnablePurchaseLayouts(true);
                }
                else if (sku.equals("restored"))
                {
                    Boolean success = results.getAsBoolean("success");

                    if (success)
                    {
                        // SetPurchased writes nothing if the channel already has a status, so a
                        // restore after a purchase does not record or download twice; the alert
                        // still shows and closes the sheet.
                        SetPurchased(results);
                        // show alert
                        ShowAlert("Purchase Restored", "Your previous in-app purchase has been restored.", "OK", true);
                        // log action
                        UserDataClass.getInstance().SetLastAction("inapp RESTORED", g_productid);
                    }
                    else
                    {
                        ShowAlert("Purchase Restore Failed", "We could not find any previous in-app purchases.", "OK", false);
                        // log action
                        UserDataClass.getInstance().SetLastAction("inapp restore FAILED", g_productid);
                    }
                }
                else if (sku.equals("purchased"))
                {
                    // Update userdataclass
                    SetPurchased(results);
                    // show alert
                    ShowAlert("Thank you!", "Thank you for your purchase! The topics are now being setup - this could take a minute or two.", "OK", true);
                    // log action
                    UserDataClass.getInstance().SetLastAction("inapp PURCHASED", g_productid);
                }
            }
        });

        LinearLayout monthlyLayout = view.findViewById(R.id.inapppurchaseMonthlyLayout);
        monthlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (monthlyPrice != -1) {
                    // Dimmed and disabled before the flow starts so repeated taps do not launch a
                    // second flow; only a "user_cancelled" or "some_error" result re-enables it.
                    EnablePurchaseLayouts(false);
                    inAppPurchaseClass.StartPurchaseFlow(0);
                }
            }
        });

        Button restoreButton = getView().findViewById(R.id.inapppurchaseRestoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back through the listener as a "restored" result.
                inAppPurchaseClass.TryRestorePurchases(g_channelid, false);
            }
        });
    }

    /**
     * Adds an alert fragment over the activity's mainframeLayout with the given texts. When close
     * is true, the alert's left button shrinks and removes this fragment and sends a local
     * "inappclosed" broadcast; the right button does nothing here.
     */
    private void ShowAlert(String mainText, String secondText, String buttonLeftText, final boolean close)
    {
        // Show alert
        YSAlertFragment alertFragm = new YSAlertFragment();
        alertFragm.setYSAlertFragmentListener(new YSAlertFragment.YSAlertFragmentListener() {
            @Override
            public void leftButtonClick() {
                if (close)
                {
                    AnimateClose(getView());

                    Intent intent = new Intent("inappclosed");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void rightButtonClick() {
                //nothing
            }
        });

        Bundle args = new Bundle();
        args.putString("mainText", mainText);
        args.putString("secondText", secondText);
        args.putString("buttonLeftText", buttonLeftText);
        alertFragm.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.add(R.id.mainframeLayout, alertFragm);
        transaction.commit();
    }

    /**
     * Records the purchase for g_channelid from the purchaseTime and purchaseToken values in cv.
     * It then broadcasts them locally as a "purchased" intent with channelid, purchaseTime and
     * purchaseToken extras, and starts downloading all word files for the channel. It acts only
     * when the channel's status is 0; for any other status nothing happens.
     */
    private void SetPurchased(ContentValues cv)
    {
        // check to make sure it hasnt already been purchased for this channelid
        int subType = UserDataClass.getInstance().GetChannelSubStatus(g_channelid);
        if (subType==0) {
            long purchaseTime = cv.getAsLong("purchaseTime");
            String purchaseToken = cv.getAsString("purchaseToken");

            UserDataClass.getInstance().SetSubbedToChannel(g_channelid, purchaseTime, purchaseToken);

            // broadcast the purchase details
            Intent intent = new Intent("purchased");
            intent.putExtra("channelid", g_channelid);
            intent.putExtra("purchaseTime", new Long(purchaseTime));
            intent.putExtra("purchaseToken", purchaseToken);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            // download all topics
            TopicsDataClass.getInstance(null).StartDownloadWordFilesForChannel(g_channelid);
        }
    }

    /**
     * Toggles the tile between enabled at full opacity and disabled at half opacity; it uses
     * getView(), so it works only while the fragment's view exists.
     */
    private void EnablePurchaseLayouts(boolean enable)
    {
        LinearLayout monthlyLayout = getView().findViewById(R.id.inapppurchaseMonthlyLayout);
        if (enable)
        {
            monthlyLayout.setEnabled(true);
            monthlyLayout.setAlpha(1f);
        }
        else
        {
            monthlyLayout.setEnabled(false);
            monthlyLayout.setAlpha(0.5f);
        }
    }

    // Animate close
    private void AnimateClose(View view)
    {
        // anim the block back down
        int animDuration = 250;
        // The content shrinks to 0.01 of its height toward its bottom edge while the outer layout
        // fades out, both over the same 250 ms.
        final LinearLayout layout = view.findViewById(R.id.inapppurchaseContentLayout);
        Animation animation = new ScaleAnimation(1f, 1f, 1f, 0.01f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(animDuration);
        layout.startAnimation(animation);
        // fade out background
        final LinearLayout outerLayout = view.findViewById(R.id.inapppurchaseMainLayout);
        AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
        anim2.setDuration(animDuration);
        // Set a listener to the animation and configure onAnimationEnd
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                // remove the fragment (INAPP FRAG)
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(InAppPurchaseFragment.this);
                transaction.commit();
            }
        });
        outerLayout.startAnimation(anim2);
    }

    // Gesture detection
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling, in any direction and at any speed, closes the sheet without the
            // "inappclosed" broadcast that the alert's close path sends.
            AnimateClose(getView());
            return true;
        }
    }
}
