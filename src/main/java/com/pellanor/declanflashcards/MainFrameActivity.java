/*
 * Runs the app's single screen as a small state machine over one fragment container: channel list,
 * then topic list, then a topic's main page, then a review or one of five exercises. Each Show
 * method swaps the fragment in holderFrameLayout, updates the title, image and buttons, and then
 * stores the new position with UserDataClass.SetState as mainstate, substate (the channel ref) and
 * stateindex (the topic id). onCreate reads that stored state to choose the first screen, and
 * DoBack reads it to move one level up. Settings, help, alerts, add-channel and purchase screens
 * are added over mainframeLayout instead, so they leave the stored state unchanged. Lifecycle
 * events reach the fragments as local broadcasts.
 */
package com.pellanor.declanflashcards;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MainFrameActivity extends AppCompatActivity {
    /**
     * Full height of the bottom button bar in pixels, 50dp converted once in onCreate;
     * ShowBottomBar animates between 0 and this value.
     */
    private int nButtonBarHeightPixels;
    /**
     * Each fragment field holds the latest instance created by its Show method, so DoBack can call
     * Closing on it and listeners can reach it after the transaction is committed.
     */
    private SelectLanguageFragment selectLanguageFragment;
    private AddChannelFragment addChannelFragment;
    private SelectTopicFragment selectTopicFragment;
    private TopicMainFragment topicMainFragment;
    private ReviewFragment reviewFragment;
    private ExerciseWordFragment exerciseWordFragment;
    private ExerciseMeaningFragment exerciseMeaningFragment;
    private ExerciseSpellingFragment exerciseSpellingFragment;
    private ExerciseGridFragment exerciseGridFragment;
    private ExerciseListeningFragment exerciseListeningFragment;
    private SettingsFragment settingsFragment;
    private boolean bolWasInBackground = true;
    private String showingFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a 480 dpi screen this is 50 * 480 / 160 = 150 pixels. It must be set before any
        // ShowBottomBar call reads it.
        nButtonBarHeightPixels = convertDpToPixel(50,this);
        setContentView(R.layout.activity_mainframe);

        // The stored state is read before any Show call, because every Show method overwrites it
        // with SetState.
        ContentValues stateValues = UserDataClass.getInstance().GetState();

        String mainState = stateValues.getAsString("mainstate");
        String subState = stateValues.getAsString("substate");
        // stateindex is unboxed from an Integer, so the stored state must carry it; a missing
        // value would throw a NullPointerException here.
        int stateIndex = stateValues.getAsInteger("stateindex");

        ImageButton backImageButton = (ImageButton)findViewById(R.id.backImageButton);
        // The back button starts hidden and is made visible only by the branches below that
        // restore a screen below the channel list.
        backImageButton.setVisibility(View.GONE);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoBack();
            }
        });

        // get state and show appropriate fragment on create
        if((mainState != null) && (mainState.equals("topicmain") || mainState.equals("review") || mainState.equals("wordexercise") || mainState.equals("meaningexercise") || mainState.equals("spellingexercise") || mainState.equals("gridexercise") || mainState.equals("listeningexercise"))) {
            // Restoring the topic page, the review or any exercise reopens the topic page for the
            // stored channel and topic id, not the exercise itself. goingBack is false, so the
            // slide runs forward and the bottom bar is left as it is.
            ShowTopicMainFragment(subState, stateIndex, false);
            backImageButton.setVisibility(View.VISIBLE);
            SetTitleImage(subState, true);
        }
        else if((mainState != null) && (mainState.equals("selecttopic"))) {
            ShowSelectTopicFragment(subState, false);
            backImageButton.setVisibility(View.VISIBLE);
            SetTitleImage(subState, true);
        }
        else {
            // A null or unknown mainstate, as on first launch, falls through to the channel list,
            // where there is nothing to go back to.
            ShowSelectChannel(false);
            backImageButton.setVisibility(View.GONE);
        }


        ImageButton optionsImageButton = (ImageButton)findViewById(R.id.mainFrameOptionsButton);
        optionsImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new SettingsFragment is made on every tap and added over the whole frame
                // rather than replacing the current screen. It is not put on the back stack, and
                // the stored state does not change.
                settingsFragment = new SettingsFragment();

                Bundle fragBundle = new Bundle();
                fragBundle.putInt("animateup",1);
                settingsFragment.setArguments(fragBundle);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations( R.anim.fade_in, 0);
                transaction.add(R.id.mainframeLayout, settingsFragment);
                transaction.commit();
            }
        });

        ImageButton helpImageButton = (ImageButton)findViewById(R.id.mainFrameHelpButton);
        helpImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HelpFragment helpFragment = new HelpFragment();

                Bundle fragBundle = new Bundle();
                // Help is opened with an empty language and a fixed HTML file name, so it shows
                // the same general page from every screen.
                fragBundle.putString("language", "");
                fragBundle.putInt("titleImageID", R.drawable.question_forhelp);
                fragBundle.putString("titleText", "Help");
                fragBundle.putString("htmlFile", "help.html");
                helpFragment.setArguments(fragBundle);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations( R.anim.fade_in, 0);
                transaction.add(R.id.mainframeLayout, helpFragment);
                transaction.commit();
            }
        });

        ImageButton deleteImageButton = (ImageButton)findViewById(R.id.mainFrameDeleteButton);
        // The delete button starts hidden; ShowSelectTopicFragment shows it for channels that can
        // be deleted.
        deleteImageButton.setVisibility(View.GONE);

        // The receiver is registered for "ExerciseDone" local broadcasts here and unregistered in
        // onDestroy, so it lives exactly as long as this activity.
        LocalBroadcastManager.getInstance(MainFrameActivity.this).registerReceiver(ExerciseDoneReceiver,new IntentFilter("ExerciseDone"));
    }

    /**
     * Moves one level up according to the stored mainstate: from a review or exercise to the topic
     * page, from the topic page to the topic list, and from the topic list to the channel list.
     * For "selectchannel" no branch matches and only the vibration happens. It is used by the back
     * button, the system Back key and the review's close action.
     */
    private void DoBack() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Gives a 10 millisecond vibration as touch feedback.
        v.vibrate(10);

        ContentValues currentState = UserDataClass.getInstance().GetState();
        String mainState = currentState.getAsString("mainstate");
        String subState = currentState.getAsString("substate");
        int stateIndex = currentState.getAsInteger("stateindex");

        // mainState is compared without a null check, so this relies on a Show method having
        // stored a state earlier, as onCreate does.
        if(mainState.equals("review") || mainState.equals("wordexercise") || mainState.equals("meaningexercise") || mainState.equals("spellingexercise") || mainState.equals("gridexercise") || mainState.equals("listeningexercise"))
        {
            // finishing the exercises
            if (mainState.equals("review") && (reviewFragment != null)) {
                reviewFragment.Closing();
            }
            if (mainState.equals("wordexercise") && (exerciseWordFragment != null)) {
                exerciseWordFragment.Closing();
            }
            if (mainState.equals("meaningexercise") && (exerciseMeaningFragment != null)) {
                exerciseMeaningFragment.Closing();
            }
            if (mainState.equals("spellingexercise") && (exerciseSpellingFragment != null)) {
                exerciseSpellingFragment.Closing();
            }
            if (mainState.equals("gridexercise") && (exerciseGridFragment != null)) {
                exerciseGridFragment.Closing();
            }
            if (mainState.equals("listeningexercise") && (exerciseListeningFragment != null)) {
                exerciseListeningFragment.Closing();
            }

            // goingBack true reverses the slide direction and makes ShowTopicMainFragment bring
            // back the bottom bar, which every exercise and the review hid.
            ShowTopicMainFragment(subState, stateIndex, true);
        }
        else if(mainState.equals("topicmain"))
        {
            // go back to select topic state
            ShowSelectTopicFragment(subState, true);
        }
        else if(mainState.equals("selecttopic"))
        {
            // go back to select channel state
            TopicsDataClass topicsDataClass = TopicsDataClass.getInstance(null);
            // Word-file downloads for the channel being left are stopped before the channel list
            // is shown.
            topicsDataClass.StopDownloadingWordFiles();
            // selectTopicFragment is set whenever the state became "selecttopic" through
            // ShowSelectTopicFragment, which is the only path that stores that state here.
            selectTopicFragment.Closing();
            ShowSelectChannel(true);

            ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
            // The back button is animated out because the channel list is the top level.
            MiscClass.getInstance().AnimateViewVisibleGone(false, backImageButton);

        }
    }

    /**
     * The system Back key takes the same steps as the back button. On the channel list, where the
     * back button has nothing to do, it leaves the app, as it does with nothing to go back to:
     * the back stack still holds the screens passed on the way, which no longer match the state.
     */
    @Override
    public void onBackPressed() {
        // Comparing from the constant side means a null mainstate goes to DoBack instead of
        // throwing here.
        if ("selectchannel".equals(UserDataClass.getInstance().GetState().getAsString("mainstate"))) {
            finish();
        }
        else {
            DoBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(ExerciseDoneReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // notify the fragments that the activity is pausing
        Intent onPause = new Intent("onpause");
        // Fragments that listen for the "onpause" action learn that the activity is pausing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(onPause);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The use count goes up on every start, including each return from the background, not
        // only on a fresh launch.
        UserDataClass.getInstance().IncrementNumUses();

        // notify the fragments that the activity is starting
        Intent broadcaster = new Intent("onstart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcaster);
    }


    /**
     * Without a channel ref this shows the launcher icon. Otherwise it reads the channel's image
     * from internal storage at files/<ref>/<ref>.png; for ref "fr" that is files/fr/fr.png. If
     * that file is missing or cannot be decoded, BitmapFactory gives null and the image view is
     * cleared.
     */
    private void SetTitleImage(String channelRef, boolean animate)
    {
        ImageView imageView = (ImageView)findViewById(R.id.logoImageView);

        // get image for the selected channel, or the app icon if none
        Bitmap bitmap = null;
        if(channelRef == null) {
            bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.launch_icon);
        }
        else {
            File imageFile = new File(getFilesDir().getAbsolutePath() + File.separator + channelRef + File.separator + channelRef + ".png");
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }

        if(animate) {
            // The animated change is handed to MiscClass; with animate false the bitmap is set at
            // once.
            MiscClass.getInstance().ImageViewAnimatedChange(MainFrameActivity.this, imageView, bitmap);
        }
        else {
            imageView.setImageBitmap(bitmap);
        }
    }


    /**
     * Both title lines go through the same MiscClass animation, so the title and subtitle change
     * together.
     */
    private void SetTitleText(String mainText, String subText)
    {
        // play nice animation on it ....
        TextView titleText = (TextView)findViewById(R.id.mainFrameTitleTextView);
        MiscClass.getInstance().AnimateTextViewChange(MainFrameActivity.this, titleText, mainText);

        TextView subTitleText = (TextView)findViewById(R.id.mainFrameSubTitleTextView);
        MiscClass.getInstance().AnimateTextViewChange(MainFrameActivity.this, subTitleText, subText);
    }


    /**
     * Shows the channel list. Unlike the other screens it is not added to the back stack, and it
     * stores "selectchannel" with a null channel and index 0.
     */
    private void ShowSelectChannel(boolean goingBack)
    {
        SetTitleText("Acme Study", "Select a channel");

        ImageButton deleteImageButton = (ImageButton)findViewById(R.id.mainFrameDeleteButton);
        // The delete button only applies to a selected channel, so it is animated away here.
        MiscClass.getInstance().AnimateViewVisibleGone(false, deleteImageButton);

        SetTitleImage(null, true);

        selectLanguageFragment = new SelectLanguageFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(goingBack) {
            // The four animations are enter, exit, pop enter and pop exit. The goingBack set
            // slides in from the left, the reverse of the forward set below.
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        transaction.replace(R.id.holderFrameLayout, selectLanguageFragment);
        transaction.commit();

        // The listener is attached right after commit. commit only schedules the transaction, so
        // the instance already has its listener when the fragment is created.
        selectLanguageFragment.setClickListener(new SelectLanguageFragment.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(10);

                // user selected channel at position ....
                ChannelDataClass channelDataClass = ChannelDataClass.getInstance(null);
                ContentValues selectedChannel = channelDataClass.GetChannelAtIndex(position);
                String channelRef = selectedChannel.getAsString("ref");
                String channelType = selectedChannel.getAsString("type");

                // paymentmode is unboxed, so every channel record must carry it.
                int channelPaymentMode = selectedChannel.getAsInteger("paymentmode");

                // Channels whose type is "adding" or "added" have their subscription checked under
                // the shared key "addchannel"; every other channel is checked under its own ref.
                final String checkSubRef;
                if(channelType.equals("adding") || channelType.equals("added")) {
                    checkSubRef = "addchannel";
                }
                else {
                    checkSubRef  = channelRef;
                }

                final ContentValues finalSelectedChannel = selectedChannel;
                // For any channel not of type adding or added, checkSubRef is its own ref, so the
                // second term is true and the channel opens. An added channel passes only if the
                // addchannel subscription status is 1, its ref is "addchannel", or its paymentmode
                // is 1. For example, an added channel with paymentmode 0 and status 0 gets the
                // resubscribe prompt.
                if((UserDataClass.getInstance().GetChannelSubStatus(checkSubRef) == 1) || (!checkSubRef.equals("addchannel"))  || channelRef.equals("addchannel") || (channelPaymentMode == 1)){
                    // A channel that is still being added only produces a wait message; nothing
                    // else changes.
                    if (channelType.equals("adding")) {
                        YSAlertFragment ysAlertFragment = new YSAlertFragment();
                        Bundle fragBundle = new Bundle();
                        fragBundle.putString("mainText", "This channel is downloading...");
                        fragBundle.putString("secondText", "Please try again in a minute or two.");
                        fragBundle.putString("buttonLeftText", "OK");
                        ysAlertFragment.setArguments(fragBundle);

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.fade_in, 0);
                        transaction.add(R.id.mainframeLayout, ysAlertFragment);
                        transaction.commit();
                    } else if (!channelRef.equals("addchannel")) {
                        // show the select topic screen...
                        TopicsDataClass.getInstance(null).SetupForChannel(channelRef);
                        ShowSelectTopicFragment(channelRef, false);

                        ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
                        MiscClass.getInstance().AnimateViewVisibleGone(true, backImageButton);

                        SetTitleImage(channelRef, true);

                        // The chosen channel is recorded as the last user action.
                        UserDataClass.getInstance().SetLastAction("selectedlanguage", channelRef);

                        // firebase event
                        Bundle bundle = new Bundle();
                        bundle.putString("language", channelRef);

                        // Obtain the FirebaseAnalytics instance.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainFrameActivity.this.getApplicationContext());
                        mFirebaseAnalytics.logEvent("language_selected", bundle);
                    } else {
                        // show the addchannel screen
                        addChannelFragment = new AddChannelFragment();

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.fade_in, 0);
                        transaction.add(R.id.mainframeLayout, addChannelFragment);
                        transaction.commit();

                        addChannelFragment.SetInstallAddChannelListener(new AddChannelFragment.InstallAddChannelListener() {
                            @Override
                            public void InstallAddChannelCallback(String addedChannelRef) {
                                selectLanguageFragment.InstalledAddChannel(addedChannelRef);
                            }
                        });
                    }
                }
                else { // resubscribe prompt
                    YSAlertFragment ysAlertFragment = new YSAlertFragment();
                    // "No thanks" on the resubscribe prompt leads to the delete question for this
                    // channel, using the ref captured in finalSelectedChannel.
                    ysAlertFragment.setYSAlertFragmentListener(new YSAlertFragment.YSAlertFragmentListener() {
                        @Override
                        public void rightButtonClick() {

                        }
                        @Override
                        public void leftButtonClick() {
                            AskDeleteChannel(finalSelectedChannel.getAsString("ref"));
                        }
                    });

                    Bundle fragBundle = new Bundle();
                    fragBundle.putString("mainText", "Your subscription to Acme Study Plus has been cancelled.");
                    fragBundle.putString("secondText", "Tap 'OK' to resubscribe.");
                    fragBundle.putString("buttonRightText", "OK");
                    fragBundle.putString("buttonLeftText", "No thanks");
                    ysAlertFragment.setArguments(fragBundle);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, 0);
                    transaction.add(R.id.mainframeLayout, ysAlertFragment);
                    transaction.commit();
                }

            }
        });

        // The state is stored after the transaction and listener are set up, with no channel and
        // index 0.
        UserDataClass.getInstance().SetState("selectchannel", null, 0);
    }

    /**
     * Asks before deleting a channel. Only "Yes" (the right button) deletes it through
     * ChannelDataClass and then tells the channel list fragment that a channel was removed.
     */
    private void AskDeleteChannel(final String channelRef) {
        YSAlertFragment ysAlertFragment = new YSAlertFragment();
        ysAlertFragment.setYSAlertFragmentListener(new YSAlertFragment.YSAlertFragmentListener() {
            @Override
            public void leftButtonClick() {

            }
            @Override
            public void rightButtonClick() {
                ChannelDataClass.getInstance(null).DeleteChannel(channelRef);
                selectLanguageFragment.ChannelRemoved();
            }
        });

        Bundle fragBundle = new Bundle();
        fragBundle.putString("mainText", "Would you like to delete this channel?");
        fragBundle.putString("buttonRightText", "Yes");
        fragBundle.putString("buttonLeftText", "No");
        ysAlertFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.add(R.id.mainframeLayout, ysAlertFragment);
        transaction.commit();
    }


    /**
     * Looks up a static int field by name on class c through reflection, such as a resource id on
     * a generated R class. The object passed to getInt is ignored for a static field. Any failure,
     * such as no such field or a field that is not an int, prints the stack trace and returns -1.
     */
    private static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Shows the topic list for a channel, puts it on the back stack, fills the title from the
     * channel record, wires topic taps and the delete button, and finally stores "selecttopic"
     * with index 0.
     */
    private void ShowSelectTopicFragment(String channelRef, boolean goingBack)
    {
        selectTopicFragment = new SelectTopicFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        selectTopicFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(goingBack) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        transaction.replace(R.id.holderFrameLayout, selectTopicFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ContentValues mainTitleSubTitleValues = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelRef);
        int numFiles = mainTitleSubTitleValues.getAsInteger("numwordfiles");
        int numWords = mainTitleSubTitleValues.getAsInteger("numwords");

        // The pattern groups digits by three: with numwordfiles 12 and numwords 1234567 the
        // subtitle reads "12 Topics : 1,234,567 Words".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String formattedString = formatter.format(numWords);

        SetTitleText(mainTitleSubTitleValues.getAsString("name"), numFiles + " Topics : " + formattedString + " Words");

        // The listener returns whether the topic page was opened. It returns false for the
        // cp_nukeme alert, for a topic that is still downloading and for one that needs a
        // purchase.
        selectTopicFragment.SetTopicClickListener(new SelectTopicFragment.TopicClickListener() {
            @Override
            public boolean onItemClick(View view, final int position) {
                // When the preference cp_nukeme is 1, every topic tap is refused with an alert and
                // no topic opens.
                int nukeMe = UserDataClass.getInstance().GetPrefInteger("cp_nukeme");
                if(nukeMe == 1){
                    YSAlertFragment ysAlertFragment = new YSAlertFragment();
                    Bundle fragBundle = new Bundle();
                    fragBundle.putString("mainText", "Anomaly detected");
                    fragBundle.putString("buttonLeftText", "OK");
                    ysAlertFragment.setArguments(fragBundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, 0);
                    transaction.add(R.id.mainframeLayout, ysAlertFragment);
                    transaction.commit();
                    return false;
                }

                // *** check if this is an in-app purchase topic
                TopicsDataClass topicsDataClass = TopicsDataClass.getInstance(null);
                // The fragment reports a list position, so the topic record is found by position
                // and its stored id is used from then on.
                ContentValues selectedTopic = topicsDataClass.GetTopicForChannelAtIndex(channelRef, position);
                int selectedTopicID = selectedTopic.getAsInteger("id");

                boolean bolShowTopic = true;
                int subStatus = UserDataClass.getInstance().GetChannelSubStatus(channelRef);

                ChannelDataClass channelDataClass = ChannelDataClass.getInstance(null);
                ContentValues channelValues = channelDataClass.GetChannelForChannelID(channelRef);
                String channelType = channelValues.getAsString("type");
                // Topics with an id below 4, and every topic of an "added" channel, open without a
                // subscription check. For example, id 3 opens directly, while id 4 needs
                // subscription status 1 and a completed download.
                if((selectedTopicID < 4) || channelType.equals("added")) {
                    ShowTopicMainFragment(channelRef, selectedTopicID, false);
                }
                else {
                    bolShowTopic = false;
                    if (subStatus == 1) {
                        // is it a DOWNLOADED premium topic or an un-downloaded, in-app-purchase-needed topic ?
                        if (TopicsDataClass.getInstance(null).GetDownloadStatusForID(channelRef, selectedTopicID) == 1) {
                            bolShowTopic = true;
                            ShowTopicMainFragment(channelRef, selectedTopicID, false);
                        } else {
                            // still downloading so just tell people that
                            YSAlertFragment ysAlertFragment = new YSAlertFragment();
                            Bundle fragBundle = new Bundle();
                            fragBundle.putString("mainText", "<strong>This topic is still being set up.</strong>");
                            fragBundle.putString("secondText", "Please try again in a minute or two.");
                            fragBundle.putString("buttonLeftText", "OK");
                            ysAlertFragment.setArguments(fragBundle);

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in, 0);
                            transaction.add(R.id.mainframeLayout, ysAlertFragment);
                            transaction.commit();
                        }
                    } else {
                        // Without an active subscription, the purchase screen is given the list
                        // position, not the topic id.
                        ShowInAppPurchaseFragment(channelRef, position);
                    }
                }

                return bolShowTopic;
            }
        });

        ImageButton deleteImageButton = (ImageButton)findViewById(R.id.mainFrameDeleteButton);

        String channelType = mainTitleSubTitleValues.getAsString("type");
        // Channels of type "declan" cannot be deleted, so the button is hidden; every other type
        // gets it with a confirm dialog.
        if(channelType.equals("declan")) {
            MiscClass.getInstance().AnimateViewVisibleGone(false, deleteImageButton);
        }
        else {
            MiscClass.getInstance().AnimateViewVisibleGone(true, deleteImageButton);
            deleteImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    YSAlertFragment ysAlertFragment = new YSAlertFragment();
                    ysAlertFragment.setYSAlertFragmentListener(new YSAlertFragment.YSAlertFragmentListener() {
                        @Override
                        public void leftButtonClick() {

                        }
                        @Override
                        public void rightButtonClick() {
                            // After confirmation the topic fragment deletes its channel and the
                            // channel list is shown. The back button is hidden at once, not
                            // animated.
                            selectTopicFragment.DeleteMe();
                            ShowSelectChannel(true);
                            ImageButton backImageButton = (ImageButton)findViewById(R.id.backImageButton);
                            backImageButton.setVisibility(View.GONE);
                        }
                    });

                    Bundle fragBundle = new Bundle();
                    fragBundle.putString("mainText", "Are you sure you want to delete this channel?");
                    fragBundle.putString("secondText", "If so, your progress scores for this channel will be lost.");
                    fragBundle.putString("buttonLeftText", "No");
                    fragBundle.putString("buttonRightText", "Yes");
                    ysAlertFragment.setArguments(fragBundle);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations( R.anim.fade_in, 0);
                    transaction.add(R.id.mainframeLayout, ysAlertFragment);
                    transaction.commit();
                }
            });
        }

        UserDataClass.getInstance().SetState("selecttopic", channelRef, 0);
    }

    /**
     * Adds the purchase screen over the whole frame without an animation and without a back-stack
     * entry. It receives the channel ref and the topic's list position under "topicindex".
     */
    private void ShowInAppPurchaseFragment(String channelRef, int index) {
        InAppPurchaseFragment inAppPurchaseFragment = new InAppPurchaseFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("topicindex", index);

        inAppPurchaseFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.mainframeLayout, inAppPurchaseFragment);
        transaction.commit();
    }


    /**
     * Scales by the ratio of the screen density to the 160 dpi baseline and rounds to the nearest
     * pixel; 50dp at 240 dpi is 75 pixels.
     */
    private static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Slides the bottom bar open or closed by animating its layout height and fades the options
     * and help buttons with it. Hiding leaves the bar visible at height 0, so showing again only
     * has to grow it.
     */
    private void ShowBottomBar(boolean bolShow)
    {
        final LinearLayout mainFrameBottomBarLayout = (LinearLayout)findViewById(R.id.mainFrameBottomBarLayout);
        final ImageButton mainFrameOptionsButton = (ImageButton)findViewById(R.id.mainFrameOptionsButton);
        final ImageButton mainFrameHelpButton = (ImageButton)findViewById(R.id.mainFrameHelpButton);

        if(bolShow) {
            // Showing is delayed by 260 ms on a new Timer. The timer runs its task on its own
            // thread, so the view changes are posted back with runOnUiThread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MainFrameActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = mainFrameBottomBarLayout.getLayoutParams();
                            // The height is reset to 0 before the bar is made visible, so it grows
                            // from collapsed instead of flashing at full height.
                            params.height = 0;
                            mainFrameBottomBarLayout.setLayoutParams(params);
                            mainFrameBottomBarLayout.setVisibility(View.VISIBLE);
                            ValueAnimator anim = ValueAnimator.ofInt(0, nButtonBarHeightPixels);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    int val = (Integer) valueAnimator.getAnimatedValue();
                                    ViewGroup.LayoutParams layoutParams = mainFrameBottomBarLayout.getLayoutParams();
                                    layoutParams.height = val;
                                    mainFrameBottomBarLayout.setLayoutParams(layoutParams);
                                }
                            });

                            // The height grows from 0 to nButtonBarHeightPixels over 250 ms, with
                            // each step written back into the layout params.
                            anim.setDuration(250);
                            anim.start();

                            // The buttons fade in only after the 250 ms start delay, that is, once
                            // the bar has finished growing.
                            mainFrameOptionsButton.animate().alpha(1.0f).setDuration(150).setStartDelay(250);
                            mainFrameHelpButton.animate().alpha(1.0f).setDuration(150).setStartDelay(250);
                        }
                    });
                }
            },260);
        }
        else {
            // Hiding runs right away; posting to the UI thread also allows the call from a thread
            // other than the main one.
            MainFrameActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ValueAnimator anim = ValueAnimator.ofInt(nButtonBarHeightPixels,0);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = mainFrameBottomBarLayout.getLayoutParams();
                            layoutParams.height = val;
                            mainFrameBottomBarLayout.setLayoutParams(layoutParams);
                        }
                    });

                    anim.setDuration(250);
                    anim.start();

                    // The buttons fade out in 50 ms, faster than the bar shrinks, so they are gone
                    // before the bar closes.
                    mainFrameOptionsButton.animate().alpha(0.0f).setDuration(50);
                    mainFrameHelpButton.animate().alpha(0.0f).setDuration(50);
                }
            });
        }
    }


    private void ShowAddChannel() {

    }

    /**
     * Shows a topic's main page and routes its buttons to the review and exercise screens. The
     * stored topic id is what onCreate and DoBack later pass back in here.
     */
    private void ShowTopicMainFragment(final String channelRef, final int topicID, boolean goingBack)
    {
        // The topic list is told it is closing, whether this call comes from a topic tap or from
        // restoring state.
        if(selectTopicFragment != null) {
            selectTopicFragment.Closing();
        }

        ImageButton deleteImageButton = (ImageButton) findViewById(R.id.mainFrameDeleteButton);
        MiscClass.getInstance().AnimateViewVisibleGone(false, deleteImageButton);

        // The bottom bar is shown again only on the way back, because only the review and
        // exercises hide it.
        if(goingBack) {
            // show the options etc bottom bar ...........
            ShowBottomBar(true);
        }

        topicMainFragment = new TopicMainFragment();

        topicMainFragment.SetButtonsListener(new TopicMainFragment.ButtonsListener() {
            @Override
            public void ButtonsCallback(int id, String name) {

                // Button ids map to screens: 0 review, 1 word, 2 meaning, 3 grid or spelling, 4
                // listening, and 99 back to the topic list with the reverse slide. Any other id
                // does nothing.
                if(id == 0) {
                    ShowReview(channelRef, topicID);
                }
                else if(id == 1) {
                    ShowWordExercise(channelRef, topicID);
                }
                else if(id == 2) {
                    ShowMeaningExercise(channelRef, topicID);
                }
                else if(id == 3) {
                    ChannelDataClass channelDataClass = ChannelDataClass.getInstance(null);
                    ContentValues selectedChannel = channelDataClass.GetChannelForChannelID(channelRef);
                    // Comparing from the constant side means a channel with no "exercisethree"
                    // value gets the spelling exercise.
                    if("grid".equals(selectedChannel.getAsString("exercisethree"))) {
                        ShowGridExercise(channelRef, topicID);
                    }
                    else {
                        ShowSpellingExercise(channelRef, topicID);
                    }
                }
                else if(id == 4) {
                    ShowListeningExercise(channelRef, topicID);
                }
                else if(id == 99) { // go back to Select Topic list
                    ShowSelectTopicFragment(channelRef, true);
                }
            }
        });

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("topicid", topicID);
        topicMainFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(goingBack) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        transaction.replace(R.id.holderFrameLayout, topicMainFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        TopicsDataClass topicsDataClass = TopicsDataClass.getInstance(null);
        // The topic is looked up here by id, not by list position as in the topic list.
        ContentValues selectedTopic = topicsDataClass.GetTopicForChannelAtID(channelRef, topicID);

        SetTitleText("Current Topic", selectedTopic.getAsString("name"));

        // The topic id is stored as the state index, so a restart or a back step can reopen this
        // same topic.
        UserDataClass.getInstance().SetState("topicmain", channelRef, topicID);
    }


    private BroadcastReceiver ExerciseDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("userid");
        }
    };

    /**
     * Opens the review as a forward screen on the back stack, hides the bottom bar and stores
     * "review". Its arguments use "topicid", while the exercises use "id".
     */
    private void ShowReview(final String channelRef, final int topicRef) {
        reviewFragment = new ReviewFragment();
        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("topicid", topicRef);
        reviewFragment.setArguments(fragBundle);
        reviewFragment.SetReviewFragmentListener(new ReviewFragment.ReviewFragmentListener() {
            @Override
            public void ReviewFragmentListenerCallback(String action) {
                if (action.equals("close")) {
                    // The review's close action goes through DoBack like the back button, so the
                    // review's Closing is still called before the topic page returns.
                    DoBack();
                }
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.holderFrameLayout, reviewFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ShowBottomBar(false);

        SetTitleText("Reviewing Learning List", TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelRef, topicRef).getAsString("name"));

        UserDataClass.getInstance().SetState("review", channelRef, topicRef);
    }

    /**
     * Each exercise opener follows the same order: build the fragment with its channel and topic
     * id under "id", replace the holder with a forward slide on the back stack, hide the bottom
     * bar, set the title from the topic name, and store its own mainstate.
     */
    private void ShowWordExercise(final String channelRef, final int topicRef) {
        exerciseWordFragment = new ExerciseWordFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("id", topicRef);
        exerciseWordFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.holderFrameLayout, exerciseWordFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ShowBottomBar(false);

        SetTitleText("Word Multichoice", TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelRef, topicRef).getAsString("name"));

        // "wordexercise" is one of the states that onCreate restores as the topic page and that
        // DoBack closes.
        UserDataClass.getInstance().SetState("wordexercise", channelRef, topicRef);
    }

    private void ShowMeaningExercise(final String channelRef, final int topicRef) {
        exerciseMeaningFragment = new ExerciseMeaningFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("id", topicRef);
        exerciseMeaningFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.holderFrameLayout, exerciseMeaningFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ShowBottomBar(false);

        SetTitleText("Meaning Multichoice", TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelRef, topicRef).getAsString("name"));

        UserDataClass.getInstance().SetState("meaningexercise", channelRef, topicRef);
    }

    private void ShowSpellingExercise(final String channelRef, final int topicRef) {
        exerciseSpellingFragment = new ExerciseSpellingFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("id", topicRef);
        exerciseSpellingFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.holderFrameLayout, exerciseSpellingFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ShowBottomBar(false);

        SetTitleText("Spelling Exercise", TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelRef, topicRef).getAsString("name"));

        UserDataClass.getInstance().SetState("spellingexercise", channelRef, topicRef);
    }

    /**
     * Chosen instead of spelling by button id 3 when the channel's "exercisethree" value is
     * "grid"; it stores its own state so DoBack can close the grid fragment.
     */
    private void ShowGridExercise(final String channelRef, final int topicRef) {
        exerciseGridFragment = new ExerciseGridFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("id", topicRef);
        exerciseGridFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.holderFrameLayout, exerciseGridFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ShowBottomBar(false);

        SetTitleText("Fill the Blank", TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelRef, topicRef).getAsString("name"));

        UserDataClass.getInstance().SetState("gridexercise", channelRef, topicRef);
    }

    /**
     * Unlike the other exercises, the listening exercise gets a done listener of the word
     * exercise's listener type. Its correct, wrong and time values are passed to
     * ShowExerciseResultsOverlay.
     */
    private void ShowListeningExercise(final String channelRef, final int topicRef) {
        exerciseListeningFragment = new ExerciseListeningFragment();

        exerciseListeningFragment.SetExerciseDonelistener(new ExerciseWordFragment.OnExerciseDoneListener() {
            @Override
            public void ExerciseDoneCallback(ContentValues correctWrongTimeValues) {
                ShowExerciseResultsOverlay(correctWrongTimeValues);
            }
        });

        Bundle fragBundle = new Bundle();
        fragBundle.putString("channelid", channelRef);
        fragBundle.putInt("id", topicRef);
        exerciseListeningFragment.setArguments(fragBundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.holderFrameLayout, exerciseListeningFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ShowBottomBar(false);

        SetTitleText("Listening Multichoice", TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelRef, topicRef).getAsString("name"));

        UserDataClass.getInstance().SetState("listeningexercise", channelRef, topicRef);
    }

    private void ShowExerciseResultsOverlay(ContentValues exerciseStatsValues) {
    }
}
