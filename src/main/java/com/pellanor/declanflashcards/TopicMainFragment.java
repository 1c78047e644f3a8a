/*
 * Shows one topic of a channel: its name, word counts and a progress bar, plus a review button and
 * four exercise buttons whose circles show how many words each has. The channel id and topic id
 * come from the fragment arguments in onCreate and key every later lookup against the scores and
 * topics stores. Taps leave through ButtonsListener as a button code: 0 for review and 1 to 4 for
 * the exercises. When the learning list is empty, a topic-complete panel is placed in the details
 * frame. Its callback either resets the topic and refreshes the screen, or archives the topic and
 * reports code 99 with the channel id.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TopicMainFragment extends Fragment {

    /**
     * Channel id read from the arguments. It also forms the topic table name and is passed to
     * every store lookup.
     */
    private String channelid = null;
    /**
     * Topic row id in the channel's table; this is the id column, not the nindex position.
     */
    private int topicid;

    /**
     * Set only when the learning list is empty. It holds the panel that is actually in the frame,
     * which is either the new one or the one the child manager already kept.
     */
    private TopicCompleteFragment topicCompleteFragment;

    /**
     * Codes sent through ButtonsCallback: 0 for review, 1 to 4 for exercises, 99 after the topic
     * is archived. sValue is null except for 99, where it carries the channel id.
     */
    public interface ButtonsListener {
        void ButtonsCallback(int n, String sValue);
    }

    private ButtonsListener buttonsListener;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        // getArguments() must be non-null here. A missing "topicid" key makes getInt return 0.
        channelid = getArguments().getString("channelid");
        topicid = getArguments().getInt("topicid");

        // Set up the scores data class
        ScoresDataClass.getInstance(null).SetupForTopic(channelid, topicid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frgment_topicmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The five action buttons
        final LinearLayout topicMainReviewButtonLayout = view.findViewById(R.id.topicMainReviewButtonLayout);
        // Each handler plays the tap animation, then forwards its fixed code. SetScoreButtons
        // disables a layout whose count is zero, and a disabled view does not deliver clicks.
        topicMainReviewButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscClass.getInstance().AnimateLinearLayoutTap(topicMainReviewButtonLayout);
                buttonsListener.ButtonsCallback(0, null);
            }
        });
        final LinearLayout topicMainEx1ButtonLayout = view.findViewById(R.id.topicMainEx1ButtonLayout);
        topicMainEx1ButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscClass.getInstance().AnimateLinearLayoutTap(topicMainEx1ButtonLayout);
                buttonsListener.ButtonsCallback(1, null);
            }
        });
        final LinearLayout topicMainEx2ButtonLayout = view.findViewById(R.id.topicMainEx2ButtonLayout);
        topicMainEx2ButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscClass.getInstance().AnimateLinearLayoutTap(topicMainEx2ButtonLayout);
                buttonsListener.ButtonsCallback(2, null);
            }
        });

        // Grid channels rename the third exercise
        ContentValues values = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);
        // The "exercisethree" field of the channel row decides the label of the third button.
        // GetChannelForChannelID must return a row for this channel.
        String sExerciseThree = values.getAsString("exercisethree");
        if ("grid".equals(sExerciseThree)) {
            // getView() already returns the inflated root during onViewCreated, so it finds the
            // same view as the view parameter.
            TextView tv = (TextView) getView().findViewById(R.id.topicMainBottonThreeTextView);
            tv.setText("Fill the Blank");
        }
        final LinearLayout topicMainEx3ButtonLayout = view.findViewById(R.id.topicMainEx3ButtonLayout);
        topicMainEx3ButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscClass.getInstance().AnimateLinearLayoutTap(topicMainEx3ButtonLayout);
                buttonsListener.ButtonsCallback(3, null);
            }
        });
        final LinearLayout topicMainEx4ButtonLayout = view.findViewById(R.id.topicMainEx4ButtonLayout);
        topicMainEx4ButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscClass.getInstance().AnimateLinearLayoutTap(topicMainEx4ButtonLayout);
                buttonsListener.ButtonsCallback(4, null);
            }
        });

        // The reset button is hidden
        final Button topicMainResetButton = (Button) view.findViewById(R.id.topicMainResetButton);
        // The button stays in the layout but takes no space. Resetting is offered through the
        // topic-complete panel instead.
        topicMainResetButton.setVisibility(View.GONE);

        // Both helpers look up their views through getView(). They are called again from the
        // panel's reset path to refresh the counts in place.
        SetDetails();
        SetScoreButtons();

        // Check if the topic is complete
        int nLearningList = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);
        // A learning-list size of zero is taken to mean the topic is complete.
        if (nLearningList == 0) {
            // Show the topic complete screen
            topicCompleteFragment = new TopicCompleteFragment();
            ContentValues values4 = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid, topicid);
            boolean bShowArchive = true;
            // ArchiveWordFile gives archived topics an nindex of 1000 or more. For example, nindex
            // 1003 sets showarchive to false, while nindex 4 leaves it true.
            if (values4.getAsInteger("nindex") >= 1000)
                bShowArchive = false;
            Bundle args = new Bundle();
            args.putBoolean("showarchive", bShowArchive);
            topicCompleteFragment.setArguments(args);

            // The panel lives in this fragment's own manager. One kept with this fragment when its
            // view is created again is reused; else the new one is added. commit() is
            // asynchronous, so the complete fragment is not yet attached when its listener is set
            // below.
            FragmentManager fm2 = getChildFragmentManager();
            if (fm2.findFragmentById(R.id.topicDetailsFramelayout) != null) {
                // The kept panel replaces the new instance built above, so the listener set below
                // goes to the panel that is actually shown.
                topicCompleteFragment = (TopicCompleteFragment) fm2.findFragmentById(R.id.topicDetailsFramelayout);
            } else {
                FragmentTransaction ft = fm2.beginTransaction();
                ft.add(R.id.topicDetailsFramelayout, topicCompleteFragment);
                ft.commit();
            }

            // Set the fragment listener
            topicCompleteFragment.SetTopicCompleteFragmentListener(new TopicCompleteFragment.TopicCompleteFragmentListener() {
                @Override
                public void TopicCompleteFragmentListenerCallback(int n) {
                    // n = 0 means reset the topic
                    if (n == 0) {
                        // Reset the scores for this topic
                        ScoresDataClass.getInstance(null).ResetScores(channelid, topicid);

                        // Set as unarchived
                        TopicsDataClass.getInstance(null).UnarchiveTopic(channelid, topicid);

                        // Update the screen
                        SetDetails();
                        // Reset clears this topic's scores and puts its nindex back to id minus
                        // one. The screen is then refilled from the store, which also logs the
                        // topic_selected event again.
                        SetScoreButtons();
                    } else {
                        // Set as archived
                        TopicsDataClass.getInstance(null).ArchiveWordFile(channelid, topicid);

                        // After the nindex moves into the archive range, code 99 goes to the
                        // listener together with the channel id.
                        buttonsListener.ButtonsCallback(99, channelid);
                    }
                }
            });

        }
    }

    /**
     * Must be called before the buttons can be tapped, because every click handler and the archive
     * path call buttonsListener directly.
     */
    public void SetButtonsListener(ButtonsListener listener) {
        buttonsListener = listener;
    }

    /**
     * Fills the name, the total word count, the learning-list size and the completed count from
     * the topic row and the scores store. It then sizes the progress bar from those same three
     * numbers and records the selection as an analytics event and as the user's last action.
     */
    private void SetDetails() {
        View view = getView();

        ContentValues values = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid, topicid);

        TextView tv = (TextView) view.findViewById(R.id.topicMainNameTextView);
        tv.setText(values.getAsString("name"));

        tv = (TextView) view.findViewById(R.id.topicMainNumberTextView);
        // The "number" column is the topic's word total, which SetupForChannel took from the third
        // field of the word-file line.
        tv.setText(values.getAsInteger("number") + " words");

        int nLearningList = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);
        tv = (TextView) view.findViewById(R.id.topicMainLearningListTextView);
        tv.setText(nLearningList + " words");

        int nCompleted = ScoresDataClass.getInstance(null).GetNumCompleted(channelid, topicid);
        tv = (TextView) view.findViewById(R.id.topicMainCompletedTextView);
        tv.setText(nCompleted + " words");

        // Set the size of the progress bar
        TopicProgressViewSubclass topicmainProgressView = (TopicProgressViewSubclass) view.findViewById(R.id.topicmainProgressView);
        // The arguments go in the order total, learning list, completed. The bar draws completed
        // words in green and the learning list in red right after them.
        topicmainProgressView.SetProgress(values.getAsInteger("number"), nLearningList, nCompleted);

        // Tell FireBase that the topic has been selected
        Bundle params = new Bundle();
        params.putString("topic", values.getAsString("name"));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent("topic_selected", params);
        UserDataClass.getInstance().SetLastAction("selectedtopic", values.getAsString("name"));
    }



    /**
     * All five buttons follow one rule. The circle shows the count; a count of zero greys the
     * circle and disables the layout, and any other count restores its colour and enables it.
     */
    private void SetScoreButtons() {
        View view = getView();

        // Review button
        int nNumReview = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);
        TextView textView = (TextView) view.findViewById(R.id.topicMainReviewCircle);
        textView.setText(Integer.toString(nNumReview));
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.topicMainReviewButtonLayout);
        if (nNumReview == 0) {
            textView.setBackgroundResource(R.drawable.topic_button_gray);
            linearLayout.setEnabled(false);
        } else {
            textView.setBackgroundResource(R.drawable.topic_button_circle_review);
            linearLayout.setEnabled(true);
        }

        // First exercise button
        int nNumExOne = ScoresDataClass.getInstance(null).GetNumWordsForExercise(channelid, topicid, 0);
        textView = (TextView) view.findViewById(R.id.topicMainExOneCircle);
        textView.setText(Integer.toString(nNumExOne));
        linearLayout = (LinearLayout) view.findViewById(R.id.topicMainEx1ButtonLayout);
        if (nNumExOne == 0) {
            textView.setBackgroundResource(R.drawable.topic_button_gray);
            linearLayout.setEnabled(false);
        } else {
            textView.setBackgroundResource(R.drawable.topic_button_circle_ex1);
            linearLayout.setEnabled(true);
        }

        // Second exercise button
        int nNumExTwo = ScoresDataClass.getInstance(null).GetNumWordsForExercise(channelid, topicid, 1);
        textView = (TextView) view.findViewById(R.id.topicMainExTwoCircle);
        textView.setText(Integer.toString(nNumExTwo));
        linearLayout = (LinearLayout) view.findViewById(R.id.topicMainEx2ButtonLayout);
        if (nNumExTwo == 0) {
            textView.setBackgroundResource(R.drawable.topic_button_gray);
            linearLayout.setEnabled(false);
        } else {
            textView.setBackgroundResource(R.drawable.topic_button_circle_ex2);
            linearLayout.setEnabled(true);
        }

        // Third exercise button
        int nNumExThree = ScoresDataClass.getInstance(null).GetNumWordsForExercise(channelid, topicid, 2);
        textView = (TextView) view.findViewById(R.id.topicMainExThreeCircle);
        textView.setText(Integer.toString(nNumExThree));
        linearLayout = (LinearLayout) view.findViewById(R.id.topicMainEx3ButtonLayout);
        if (nNumExThree == 0) {
            textView.setBackgroundResource(R.drawable.topic_button_gray);
            linearLayout.setEnabled(false);
        } else {
            textView.setBackgroundResource(R.drawable.topic_button_circle_ex3);
            linearLayout.setEnabled(true);
        }

        // Fourth exercise button
        int nNumExFour = ScoresDataClass.getInstance(null).GetNumWordsForExercise(channelid, topicid, 3);
        textView = (TextView) view.findViewById(R.id.topicMainExFourCircle);
        textView.setText(Integer.toString(nNumExFour));
        linearLayout = (LinearLayout) view.findViewById(R.id.topicMainEx4ButtonLayout);
        if (nNumExFour == 0) {
            textView.setBackgroundResource(R.drawable.topic_button_gray);
            linearLayout.setEnabled(false);
        } else {
            textView.setBackgroundResource(R.drawable.topic_button_circle_ex4);
            linearLayout.setEnabled(true);
        }
    }
}
