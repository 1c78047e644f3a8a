/*
 * Steps through the word indexes of one topic's learning list and reveals each word in three
 * stages: the word text, then its pronunciation and audio, then its meaning. nLearningListPointer
 * picks the word in learningListIndexArray and nWordBitPointer picks the stage, from 0 to 2.
 * LoadWord fetches currentWordValues and hides every stage view, and ShowBit then fades in the
 * current stage. playMp3 writes the word's audio bytes to a cache file, prepares the shared
 * MediaPlayer, colours the text green, and the completion listener turns it back to blue. The
 * know-it button completes the word and reloads the list, or shows an alert that reports "close"
 * through the listener once the list is empty.
 */
package com.pellanor.declanflashcards;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Holds two child fragments, a toast and a back-to-first notice, that share reviewToastLayout;
 * both are created in onViewCreated, so the methods that use them need that to have run.
 */
public class ReviewFragment extends Fragment {
    private ToastFragment toastFragment;

    /**
     * Comes from the fragment arguments; the Hebrew switch and the Chinese split in ShowBit test
     * this value, while other checks test learnlanguage.
     */
    private String channelid;
    /**
     * Read from the channel record in onCreate; decides the Korean text size, Hebrew vowel removal
     * and which text view the audio colours.
     */
    private String learnlanguage;
    private int topicid;

    /**
     * Created in onViewCreated and released and set to null in Closing, so no method that uses it
     * may run after Closing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The temp file the player last read from; it is deleted before the next one is made and again
     * in Closing, so at most one is kept.
     */
    private File sndFile;
    /**
     * Matters only for Hebrew: true shows the word with vowels and false strips them with
     * RemoveHebrewVowels.
     */
    private boolean languageOption;

    /**
     * Loaded by LoadWord; the keys read are "word", "pronunciation", "meaning" and "sndbytes".
     */
    ContentValues currentWordValues;
    /**
     * Word indexes in learning-list order; HandleKnowIt refills this same list object in place
     * rather than replacing it.
     */
    List<Integer> learningListIndexArray;
    /**
     * Set from GetLearningListSize in onViewCreated and from the list's size after HandleKnowIt;
     * used for the "Word n of m" label and for wrapping.
     */
    private int nLearningListSize = 0;
    /**
     * Index into learningListIndexArray, kept between 0 and nLearningListSize - 1 by the back,
     * forward and know-it paths.
     */
    private int nLearningListPointer = 0;
    /**
     * Stage of the current word: 0 word, 1 pronunciation and audio, 2 meaning; any word change
     * sets it back to 0.
     */
    private int nWordBitPointer = 0;
    /**
     * Shown when navigation wraps around the list and hidden on any other step.
     */
    private BackToFirstFragment backToFirstFragment;

    /**
     * Receives "close" when the user taps OK on the alert shown once no words are left.
     */
    private ReviewFragmentListener reviewFragmentListener;

    public interface ReviewFragmentListener{
        void ReviewFragmentListenerCallback(String action);
    }

    /**
     * leftButtonClick calls the listener directly, so it must be set before the alert's OK button
     * can be tapped.
     */
    public void SetReviewFragmentListener(ReviewFragmentListener rfl){
        reviewFragmentListener = rfl;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs arguments holding "channelid" and "topicid"; the learning list is read here,
        // before the view exists, because onViewCreated loads the first word from it at once.
        super.onCreate(savedInstanceState);

        channelid = getArguments().getString("channelid");
        ContentValues channelValues = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);
        learnlanguage = channelValues.getAsString("learnlanguage");
        topicid = getArguments().getInt("topicid");

        // Read once here; later changes come only through HandleKnowIt, which replaces the
        // contents.
        learningListIndexArray = ScoresDataClass.getInstance(null).GetLearningListIndexesArray(channelid, topicid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Button reviewSoundButton = (Button)view.findViewById(R.id.reviewSoundButton);
        // With the click sound turned off, a touch gives only the word's own audio.
        reviewSoundButton.setSoundEffectsEnabled(false);
        reviewSoundButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the button's normal handling. On the touch's
                // first event the button is marked active before the sound replays.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    reviewSoundButton.setBackgroundResource(R.drawable.pronunciation_button_active);
                    // Passes false, so a replay sets the green colour at once instead of fading it
                    // in as stage 1 does.
                    playMp3(currentWordValues.getAsByteArray("sndbytes"), false);
                }
                return false;
            }
        });

        // Create the Media Player for compressed audio
        mediaPlayer = new MediaPlayer();
        // Undoes what playMp3 set: the button leaves its active background and both the word and
        // the pronunciation text go back to blue, whichever of them was coloured.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                reviewSoundButton.setBackgroundResource(R.drawable.pronunciation_button);
                ((TextView)getView().findViewById(R.id.reviewWordTextView)).setTextColor(getContext().getColor(R.color.colorYaarnBlue));
                ((TextView)getView().findViewById(R.id.reviewPronunciationTextView)).setTextColor(getContext().getColor(R.color.colorYaarnBlue));
            }
        });
        // Playback begins once the player reports that it is prepared, not inside playMp3 itself.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });

        final LinearLayout languageOptionLayout = (LinearLayout)view.findViewById(R.id.reviewLanguageOptionLayout);
        // The vowel switch exists only for the "hebrew" channel; every other channel hides its
        // row, so languageOption keeps its default of false there.
        if (channelid.equals("hebrew")){
            ((TextView)view.findViewById(R.id.reviewLanguageOptionsSwitchTextVIew)).setText("Show Hebrew vowels");

            // Get the last setting from the user preferences
            UserDataClass udc = UserDataClass.getInstance();
            // Starts from the saved preference, and each toggle writes the new value back under
            // the same key, so the choice outlasts this screen.
            languageOption = udc.GetPrefBool("cp_showhebrewvowels");
            Switch languageSwitch = view.findViewById(R.id.reviewLanguageOptionsSwitch);
            languageSwitch.setChecked(languageOption);

            // Set the on click method
            languageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                    languageOption = checked;

                    UserDataClass udc = UserDataClass.getInstance();
                    udc.SetPrefBoolean("cp_showhebrewvowels", languageOption);

                    // Rewrites only the word text, so the current stage and its revealed views
                    // stay as they are.
                    ShowWordWithOption();
                }
            });
        }
        else{
            languageOptionLayout.setVisibility(View.GONE);
        }
        // Taken from its own query rather than from the list loaded in onCreate; both feed the
        // label and the wrap test.
        nLearningListSize = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);

        // The main button to 'learn' the word (remove it from the Learning List)
        Button reviewKnowItButton = (Button)view.findViewById(R.id.reviewKnowItButton);
        reviewKnowItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleKnowIt();
            }
        });

        // Flick back
        ImageButton reviewBackButton = (ImageButton)view.findViewById(R.id.reviewBackButton);
        reviewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back always restarts the word at stage 0; from the first word it wraps to
                // the last, so with a size of 5 the pointer goes from 0 to 4 and the back-to-first
                // notice appears.
                if (nLearningListPointer > 0){
                    nLearningListPointer--;
                    nWordBitPointer = 0;

                    backToFirstFragment.Hide();
                }
                else{
                    nLearningListPointer = nLearningListSize - 1;
                    nWordBitPointer = 0;
                    backToFirstFragment.ShowBackToFront();
                }
                // LoadWord must come first, because ShowBit reads currentWordValues, which
                // LoadWord sets.
                LoadWord();
                ShowBit();
            }
        });

        // Flick to next bit
        ImageButton reviewForwardButton = (ImageButton)view.findViewById(R.id.reviewForwardButton);
        reviewForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveForward();
            }
        });
        // Anywhere in the main display holder layout
        LinearLayout reviewHolderLayout = (LinearLayout)view.findViewById(R.id.reviewHolderLayout);
        // A tap anywhere in the display area acts like the forward button.
        reviewHolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveForward();
            }
        });

        // Make sure Korean fits OK
        if (learnlanguage.equals("korean")) {
            ((TextView) getView().findViewById(R.id.reviewWordTextView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
        }

        // The ticks next to the word
        ((ImageView)view.findViewById(R.id.wordTickImageView)).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.meaningTickImageView)).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.spellingTickImageView)).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.listeningTickImageView)).setVisibility(View.GONE);

        // The toastFragment
        toastFragment = new ToastFragment();
        // The toast and back-to-front fragments share reviewToastLayout, and each is added in its
        // own transaction, to this fragment's own manager, so they go with it.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.reviewToastLayout,toastFragment);
        ft.commit();

        // The backToFirstFragment
        backToFirstFragment = new BackToFirstFragment();
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
        ft.add(R.id.reviewToastLayout,backToFirstFragment);
        ft.commit();

        // The reset button for this word
        Button reviewResetButton = (Button)view.findViewById(R.id.reviewResetButton);
        reviewResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the word at the current pointer and hides its four ticks directly,
                // without reloading the word, so the stage on show is left as it is.
                int wordindex = learningListIndexArray.get(nLearningListPointer);
                ScoresDataClass.getInstance(null).ResetScoreForWord(channelid, topicid, wordindex);

                ((ImageView)getView().findViewById(R.id.wordTickImageView)).setVisibility(View.GONE);
                ((ImageView)getView().findViewById(R.id.meaningTickImageView)).setVisibility(View.GONE);
                ((ImageView)getView().findViewById(R.id.spellingTickImageView)).setVisibility(View.GONE);
                ((ImageView)getView().findViewById(R.id.listeningTickImageView)).setVisibility(View.GONE);

                toastFragment.ShowToast("Scores for this word reset", false);
            }
        });

        // Load the first word after hopefully some nice animations
        LoadWord();
        // First display: pointer 0 and stage 0, so the first word of the list shows with its
        // label.
        ShowBit();


        // Setting the 'LastAction'
        ContentValues topicValues = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid, topicid);
        // Records "review" with the topic's name as the user's last action.
        String topicname = topicValues.getAsString("name");
        UserDataClass udc = UserDataClass.getInstance();
        udc.SetLastAction("review", topicname);
    }

    ////////////////////////////////////////////////////////////////
    // ToastFragment toast
    private void ShowToast(String text){
        // Every toast from this fragment passes false as the second argument.
        toastFragment.ShowToast(text, false);
    }

    ///////////////////////////////////////////////////////////////
    // Handle the 'I know this now' button
    private void HandleKnowIt(){

        // Marks the shown word completed, audits the list for newly added words, then reloads the
        // list; an empty result ends the review.
        int wordindex = learningListIndexArray.get(nLearningListPointer);
        ScoresDataClass.getInstance(null).SetAllCompleted(channelid, topicid, wordindex);

        // Check for an addition to the Learning List
        ContentValues cv = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid, topicid);
        // Despite the name, this holds the number of words newly added to the list, and any count
        // above 0 raises the toast.
        int newLearningListSize = cv.getAsInteger("NumAddedToLearningList");
        if (newLearningListSize > 0){
            ShowToast("A new word has entered the Learning List");
        }

        // Get the new Learning List
        List<Integer> newLearningListIndexArray = ScoresDataClass.getInstance(null).GetLearningListIndexesArray(channelid, topicid);
        if (newLearningListIndexArray.size() > 0) {
            // clear and addAll keep the same list object, so anything holding a reference to it
            // sees the new contents.
            learningListIndexArray.clear();
            learningListIndexArray.addAll(newLearningListIndexArray);

            nLearningListSize = learningListIndexArray.size();
            // If the completed word was the last entry, the pointer now equals the size and steps
            // back; a pointer of 2 with a new size of 2 becomes 1, and otherwise the pointer keeps
            // its value and shows whichever index now sits there.
            if (nLearningListPointer == learningListIndexArray.size()) {
                nLearningListPointer--;
            }

            // Load the next word after hopefully some nice animations
            nWordBitPointer = 0;
            // The word is reloaded at stage 0, so its views start hidden again.
            LoadWord();
            ShowBit();
        }
        else {
            // No words left in this Topic so displays an informative YSAlert
            ((FrameLayout)getView().findViewById(R.id.reviewMainFrameLayout)).setVisibility(View.INVISIBLE);

            // The review frame is made invisible and a fading alert is added to the activity's own
            // fragment manager in mainframeLayout, not to this fragment's child manager.
            YSAlertFragment ysAlertFragment = new YSAlertFragment();
            ysAlertFragment.setYSAlertFragmentListener(new YSAlertFragment.YSAlertFragmentListener() {
                @Override
                public void leftButtonClick() {
                    // The OK button hands "close" back to the owner of this fragment.
                    reviewFragmentListener.ReviewFragmentListenerCallback("close");
                }

                // The alert is given text only for the left button, and this callback does
                // nothing.
                @Override
                public void rightButtonClick() {

                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("mainText", "No words left in this Topic.");
            bundle.putString("secondText", "Tap 'OK' to go back.");
            bundle.putString("buttonLeftText", "OK");
            ysAlertFragment.setArguments(bundle);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, 0);
            ft.add(R.id.mainframeLayout,ysAlertFragment);
            ft.commit();
        }
    }

    ///////////////////////////////////////////////////////////////
    // Moving etc
    private void MoveForward(){
        // Moves to the next stage and, after stage 2, to stage 0 of the next word; with a size of
        // 3, pointer 2 at stage 2 goes to pointer 0 at stage 0 and shows the back-to-first notice.
        nWordBitPointer++;
        if (nWordBitPointer > 2){
            nWordBitPointer = 0;

            if (nLearningListPointer == nLearningListSize - 1) {
                nLearningListPointer = 0;
                backToFirstFragment.ShowBackToFront();
            }
            else{
                nLearningListPointer++;
                backToFirstFragment.Hide();
            }

            // LoadWord runs only when the word changes, because it hides the stage views; stages 1
            // and 2 add to what is already shown.
            LoadWord();
        }
        else{
            // A step within the same word hides the notice, so it stays only on the first stage
            // after a wrap.
            backToFirstFragment.Hide();
        }

        ShowBit();
    }
    /**
     * Reached only from the vowel switch; it uses the whole "word" value without the underscore
     * split that ShowBit applies for the Chinese channels.
     */
    private void ShowWordWithOption(){
        String word = currentWordValues.getAsString("word");
        String showword;
        if (learnlanguage.equals("hebrew")){
            if (languageOption == false) {
                showword = MiscClass.getInstance().RemoveHebrewVowels(word);
            }
            else{
                showword = word;
            }
        }
        else{
            showword = word;
        }
        ((TextView)getView().findViewById(R.id.reviewWordTextView)).setText(showword);
    }

    /**
     * Fades in the views of the current stage, reading the word's fields from currentWordValues.
     */
    private void ShowBit(){

        if (nWordBitPointer == 0){
            TextView wordofTextview = ((TextView)getView().findViewById(R.id.reviewWordOfTextView));

            wordofTextview.setAlpha(0);
            // For the second of five words this reads "- Word 2 of 5 -", fading in from
            // transparent.
            wordofTextview.setText("- Word " + (nLearningListPointer + 1) + " of " + nLearningListSize + " -");
            wordofTextview.animate().alpha(1);

            // The word
            String word = currentWordValues.getAsString("word");

            String showword;
            if (channelid.equals("chinese")){
                // For "a_b", the "chinese" channel shows "a" (the part before the first
                // underscore) and the "traditional" channel shows "b" (the part after it).
                String[] splitstring = word.split("_");
                showword = splitstring[0];
            }
            else if (channelid.equals("traditional")){
                String[] splitstring = word.split("_");
                showword = splitstring[1];
            }
            else{
                showword = word;
            }
            // Vowels are stripped after the split, so the Hebrew option works on the text that is
            // actually shown.
            if (learnlanguage.equals("hebrew")){
                if (languageOption == false) {
                    showword = MiscClass.getInstance().RemoveHebrewVowels(showword);
                }
            }
            TextView wordTextview = ((TextView)getView().findViewById(R.id.reviewWordTextView));
            wordTextview.setAlpha(0);
            wordTextview.setText("");
            // The word's text size is set to 50 sp every time bit 0 is shown, but Korean keeps the
            // size set in onViewCreated.
            if (!learnlanguage.equals("korean")) {
                wordTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            }
            wordTextview.setText(showword);

            // The word fades in over 250 ms, while the other fades use the default duration.
            wordTextview.animate().alpha(1).setDuration(250);
        }
        else if (nWordBitPointer == 1){
            // Stage 1 shows the sound button already active and plays the audio with a colour
            // fade, and the completion listener restores the button afterwards.
            Button svb = (Button)getView().findViewById(R.id.reviewSoundButton);
            svb.setBackgroundResource(R.drawable.pronunciation_button_active);
            svb.setAlpha(0);
            svb.setVisibility(View.VISIBLE);
            svb.animate().alpha(1);

            // Only these three languages show a written pronunciation, and for them playMp3
            // colours that text instead of the word.
            if (learnlanguage.equals("chinese") || learnlanguage.equals("traditional") || learnlanguage.equals("japanese")){
                TextView pronounceTextLabelTextView = ((TextView)getView().findViewById(R.id.reviewPronunciationLabelTextView));
                pronounceTextLabelTextView.setAlpha(0);
                pronounceTextLabelTextView.setVisibility(View.VISIBLE);
                pronounceTextLabelTextView.animate().alpha(1);

                TextView pronounceTextTextView = ((TextView)getView().findViewById(R.id.reviewPronunciationTextView));
                pronounceTextTextView.setText(currentWordValues.getAsString("pronunciation"));
                pronounceTextTextView.setAlpha(0);
                pronounceTextTextView.setVisibility(View.VISIBLE);
                pronounceTextTextView.animate().alpha(1);
            }

            // Load in the mp3 with the colour fading in
            byte[] sndbytes = currentWordValues.getAsByteArray("sndbytes");
            playMp3(sndbytes, true);

        }
        else if (nWordBitPointer == 2){
            // Stage 2 fades in the meaning label and the meaning text.
            TextView meaningTextLabelTextView = ((TextView)getView().findViewById(R.id.reviewMeaningLabelTextView));
            meaningTextLabelTextView.setAlpha(0);
            meaningTextLabelTextView.setVisibility(View.VISIBLE);
            meaningTextLabelTextView.animate().alpha(1);

            String meaning = currentWordValues.getAsString("meaning");

            // Moves a bracketed note onto its own line and drops the one character before the
            // bracket: "dog [noun]" gives chop 4, part1 "dog" and part2 "[noun]", which join as
            // "dog\n[noun]".
            if (meaning.contains("[")){
                int chop = meaning.indexOf("[");
                String part1 = meaning.substring(0,chop-1);
                String part2 = meaning.substring(chop,meaning.length());
                meaning = part1 + "\n" + part2;
            }
            TextView meaningTextView = ((TextView)getView().findViewById(R.id.reviewMeaningTextView));
            meaningTextView.setAlpha(0);
            meaningTextView.setText(meaning);
            meaningTextView.setVisibility(View.VISIBLE);
            meaningTextView.animate().alpha(1);
        }
    }

    /**
     * Stops and resets the player so the previous word's audio ends, sets the word text back to
     * blue, loads the word at the pointer, hides the later-stage views and sets the score ticks.
     */
    private void LoadWord(){
        mediaPlayer.stop();
        mediaPlayer.reset();

        TextView reviewWordTextView = (TextView)getView().findViewById(R.id.reviewWordTextView);
        reviewWordTextView.setTextColor(getContext().getColor(R.color.colorYaarnBlue));

        // Get all the values for the word
        int wordindex = learningListIndexArray.get(nLearningListPointer);
        currentWordValues = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid, topicid, wordindex);

        // All the bits invisible until they animate in
        ((Button)getView().findViewById(R.id.reviewSoundButton)).setVisibility(View.GONE);
        ((TextView)getView().findViewById(R.id.reviewPronunciationLabelTextView)).setVisibility(View.GONE);
        ((TextView)getView().findViewById(R.id.reviewPronunciationTextView)).setVisibility(View.GONE);
        ((TextView)getView().findViewById(R.id.reviewMeaningLabelTextView)).setVisibility(View.GONE);
        ((TextView)getView().findViewById(R.id.reviewMeaningTextView)).setVisibility(View.GONE);

        // The ticks next to the word
        int[] correctArray = ScoresDataClass.getInstance(null).GetScoresForWord(channelid, topicid, wordindex);
        ((ImageView)getView().findViewById(R.id.wordTickImageView)).setVisibility(correctArray[0] == 1 ? View.VISIBLE : View.GONE);
        ((ImageView)getView().findViewById(R.id.meaningTickImageView)).setVisibility(correctArray[1] == 1 ? View.VISIBLE : View.GONE);
        ((ImageView)getView().findViewById(R.id.spellingTickImageView)).setVisibility(correctArray[2] == 1 ? View.VISIBLE : View.GONE);
        ((ImageView)getView().findViewById(R.id.listeningTickImageView)).setVisibility(correctArray[3] == 1 ? View.VISIBLE : View.GONE);
    }

    ///////////////////////////////////////////////////////////////
    // Audio bits
    private void playMp3(byte[] mp3SoundByteArray, boolean bAnimateColour) {
        // When fading, the colour moves from blue to green over 250 ms, and each frame is applied
        // to the pronunciation text for Chinese, traditional Chinese and Japanese, or to the word
        // text for other languages.
        if (bAnimateColour) {
            int col0 = getContext().getColor(R.color.colorYaarnBlue);
            int col1 = getContext().getColor(R.color.colorAudioGreen);
            ValueAnimator rgbanim = ValueAnimator.ofObject(new ArgbEvaluator(), col0, col1);
            rgbanim.setDuration(250);
            rgbanim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (learnlanguage.equals("chinese") || learnlanguage.equals("traditional") || learnlanguage.equals("japanese")) {
                        int col = (int) animator.getAnimatedValue();
                        TextView reviewPronunciationTextView = (TextView) getView().findViewById(R.id.reviewPronunciationTextView);
                        reviewPronunciationTextView.setTextColor(col);
                    }
                    else {
                        int col = (int) animator.getAnimatedValue();
                        TextView reviewWordTextView = (TextView) getView().findViewById(R.id.reviewWordTextView);
                        reviewWordTextView.setTextColor(col);
                    }
                }
            });
            rgbanim.start();
        }
        else{
            // Without fading, the same text view turns green at once.
            if (learnlanguage.equals("chinese") || learnlanguage.equals("traditional") || learnlanguage.equals("japanese")) {
                ((TextView) getView().findViewById(R.id.reviewPronunciationTextView)).setTextColor(getContext().getColor(R.color.colorAudioGreen));
            }
            else{
                ((TextView)getView().findViewById(R.id.reviewWordTextView)).setTextColor(getContext().getColor(R.color.colorAudioGreen));
            }
        }

        try {
            // Create a temporary file, deleting the previous one, which is no longer played from
            if (sndFile != null) {
                sndFile.delete();
            }
            // The file is made in the app's cache directory and also marked to be deleted when the
            // VM exits.
            sndFile = File.createTempFile("declan", "mp3", getContext().getCacheDir());
            sndFile.deleteOnExit();

            // Write a temporary copy of the mp3 byte array into the temp file
            FileOutputStream fos = new FileOutputStream(sndFile);
            // The whole audio array is written before the player opens the file.
            fos.write(mp3SoundByteArray);
            fos.close();

            // Make the Media Player ready to go from the temp file
            mediaPlayer.reset();
            // The player reads from the file descriptor, and the stream can be closed once
            // setDataSource returns.
            final FileInputStream fis = new FileInputStream(sndFile);
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();

            // prepare runs synchronously, so the calling thread waits here until the player is
            // ready.
            mediaPlayer.prepare();

        } catch (IOException ex) {
            // A failed write or prepare only prints the stack trace, so no audio plays, while the
            // colour change above has already been applied.
            String s = ex.toString();
            ex.printStackTrace();
        }
    }

    // Nullify things when back button is hit
    public void Closing(){

        // The completion listener is cleared first, then the player is stopped, released and set
        // to null, and the last temp file is deleted.
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if (sndFile != null) {
            sndFile.delete();
        }
    }
}
