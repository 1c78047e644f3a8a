/*
 * Runs a multiple-choice vocabulary drill. The learner sees a word from one topic and picks its
 * meaning from up to five rows: one row holds the correct meaning and the rest hold meanings of
 * other words in the same topic. onCreate loads and shuffles the word indexes for the exercise,
 * onViewCreated wires the rows and buttons and shows the first word, and then SetExerciseWord,
 * HandleRowClick and Next repeat in a loop driven by nLearningListPointer. Each answer is written
 * back through ScoresDataClass and added to running totals, and on the last word an
 * OnExerciseDoneListener receives those totals. One MediaPlayer, rebuilt for each word, plays the
 * word's recorded sound, while the short feedback sounds use players of their own.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Host code registers for the final totals with SetExerciseDonelistener and calls Closing to stop
 * the auto-progress timer and word playback.
 */
public class ExerciseWordFragment extends Fragment{

    private String channelid;
    private String learnlanguage;
    private int topicid;
    private boolean languageOption;
    /**
     * Running totals for the final report; the last two are sums of the audit counts returned
     * after each scored answer.
     */
    private int nNumCorrect,nNumIncorrect,nNumWordsLeftLearningList,nNumWordAddedToLearningList;
    private int nLearningListSize;
    private OnExerciseDoneListener exerciseDoneListener;
    private MediaPlayer mediaPlayer;

    /**
     * Number of visible answer rows, capped at 5 and lowered in onCreate to the topic's word count
     * so that other words can always fill the wrong rows.
     */
    private int nNumRows;//5
    private int nNumWordsInTopic;
    /**
     * Position, in the shuffled wordsIndexesForExerciseArray, of the word now shown; it only moves
     * forward, from 0 up to nNumWordForExercise - 1.
     */
    private int nLearningListPointer=0;
    private boolean bolCanProgress;
    /**
     * Row, from 0 to nNumRows - 1, that holds the correct meaning for the current word;
     * SetExerciseWord picks it at random.
     */
    private int nCorrectRow;

    /**
     * Topic word indexes chosen for this exercise, shuffled once in onCreate so the order differs
     * on each run.
     */
    List<Integer> wordsIndexesForExerciseArray;
    List<ImageView> rowCircleImageViews;
    List<TextView> rowTextViews;
    List<LinearLayout> rowLayouts;

    TextView wordWordOfTextView;

    /**
     * Feedback banner for the latest answer; HandleRowClick adds a new one on each answer and
     * SetExerciseWord removes it before the next word.
     */
    ExerciseFeedbackViewSubclass wordExerciseFeedbackView = null;
    ContentValues currentWordValues;

    /**
     * Set only after a correct row tap that is not on the last word; Next and Closing cancel it.
     */
    Timer autoProgressTimer = null;
    private ToastFragment toastFragment;


    /**
     * Count of words in the exercise; when it is 0, SetExerciseWord is never called.
     */
    int nNumWordForExercise;


    @Override
    public void onCreate(android.os.Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        channelid = bundle.getString("channelid");
        topicid = bundle.getInt("id");
        ContentValues channelvalues = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);
        learnlanguage = channelvalues.getAsString("learnlanguage");
        nNumCorrect=0;
        nNumIncorrect=0;
        nNumWordsLeftLearningList = 0;
        nNumWordAddedToLearningList = 0;
        bolCanProgress = false;
        ContentValues topicvalues = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid,topicid);
        nNumWordsInTopic = topicvalues.getAsInteger("number");//number of words in topic, not learning list essentially
        // Example: a topic of 3 words gives 3 rows, and onViewCreated hides rows 3 and 4.
        nNumRows = 5;
        if (nNumWordsInTopic < 5) {
            nNumRows = nNumWordsInTopic;
        }
        // The trailing 0 is the same value HandleRowClick passes to SetScoreWordIndexesForExercise
        // when it scores an answer.
        wordsIndexesForExerciseArray = ScoresDataClass.getInstance(null).GetWordIndexesForExercise(channelid,topicid, 0);
        nNumWordForExercise = wordsIndexesForExerciseArray.size();
        Collections.shuffle(wordsIndexesForExerciseArray);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exercise_word, container, false);
    }

    //need the int id of the view to update
    private static int getResId(String resName, Class<?> c) {

        // Looks the name up by reflection as a static field of the given generated R class.
        // Because the field is static, the object passed to getInt is ignored. Any lookup failure
        // prints the stack trace and returns -1.
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    //converting from pixels to dp for cross-phone resolution compatability
    public static float convertPixelsToDp(float px, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by the density scale, densityDpi / 160. For example, 1920 px on a 480 dpi screen
        // gives 1920 / 3 = 640 dp.
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    private static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by the same scale and rounds, so 1 dp on a 480 dpi screen is 3 px; the loop
        // below uses this as the unit for row margins.
        int px = Math.round(dp * ((float)metrics.densityDpi/ DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept in a field because SetExerciseWord rewrites this counter label for every word.
        wordWordOfTextView = (TextView) view.findViewById(R.id.wordWordOfTextView);

        Button b =  (Button) view.findViewById(R.id.wordNextButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Next();
            }
        });
        // With fewer than two words there is no word to move on to, so the Next button starts
        // greyed out and disabled.
        if (nNumWordForExercise < 2) {
            b.setTextColor(Color.parseColor("#CCCCCC"));
            b.setEnabled(false);
        }

        b = (Button) view.findViewById(R.id.wordAnswerButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the correct row with the answer-button flag reveals the answer through
                // the correct-answer branch of HandleRowClick, but records no score.
                HandleRowClick(nCorrectRow,true);
            }
        });

        // getView() already returns the view inflated in onCreateView. Tapping the word replays
        // its sound from the current word's stored bytes.
        TextView wordTextView = (TextView) getView().findViewById(R.id.wordWordTextView);
        wordTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                playMp3(currentWordValues.getAsByteArray("sndbytes"),false);
            }
        });

        //how many rows is based on how many words in the topic
        rowLayouts = new ArrayList<LinearLayout>();
        rowCircleImageViews = new ArrayList<ImageView>();
        rowTextViews = new ArrayList<TextView>();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Screen height converted to dp; above 320 dp, the row text grows to 20 dp and the rows
        // get extra margins.
        float fSmallestDp = convertPixelsToDp(metrics.heightPixels,getContext());
        int nUnit = convertDpToPixel(1.0f,getContext());
        // Row views are found by building ids such as wordExerciseRow2. This keeps the three lists
        // aligned by index with the row number that HandleRowClick uses.
        for (int i =0; i < nNumRows; i++) {
            String strImageViewID = "wordExerciseImageView"+i;//ex-> wordExerciseImageView0
            int nImageViewID = getResId(strImageViewID,R.id.class);
            ImageView imageView = (ImageView) getView().findViewById(nImageViewID);
            rowCircleImageViews.add(imageView);

            String strTextViewID = "wordExerciseTextView"+i;
            int nTextViewID = getResId(strTextViewID,R.id.class);
            TextView textView = (TextView) getView().findViewById(nTextViewID);
            rowTextViews.add(textView);

            if (fSmallestDp > 320) {//then increase text size and padding
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f);
                ViewGroup.MarginLayoutParams textViewLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                textViewLayoutParams.setMargins(nUnit * 10, 0, 0, nUnit * 2);
                textView.setLayoutParams(textViewLayoutParams);

                ViewGroup.MarginLayoutParams imageViewLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                imageViewLayoutParams.setMargins(0, nUnit * 5, 0, 0);
                imageView.setLayoutParams(imageViewLayoutParams);
            }

            //need to set Click response - responsibility of each row
            String strLayoutID = "wordExerciseRow"+i;
            int nLayoutId = getResId(strLayoutID,R.id.class);
            LinearLayout layout = getView().findViewById(nLayoutId);

            rowLayouts.add(layout);
            // Copied to a final local so that each listener captures its own row number rather
            // than the loop variable.
            final int nRow = i;
            layout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    HandleRowClick(nRow,false);
                }
            });

        }

        //selecting number of rows based on number of words in topic
        //checking number of words against number of rows
        for (int i =nNumRows;i<5;i++) {
            String strLayoutID = "wordExerciseRow"+i;
            int nLayoutId = getResId(strLayoutID,R.id.class);
            LinearLayout layout = (LinearLayout) getView().findViewById(nLayoutId);
            layout.setVisibility(View.GONE);
        }

        LinearLayout languageOptionsLayout = (LinearLayout) view.findViewById(R.id.wordLanguageOptionLayout);
        // The switch is shown only for the hebrew channel, and elsewhere languageOption stays
        // false. Vowel stripping in SetExerciseWord and ShowWordWithOption depends on
        // learnlanguage, not on the channel.
        if (channelid.equals("hebrew")) {
            TextView languageOptionsSwitchTextView = (TextView) view.findViewById(R.id.wordLanguageOptionsSwitchTextVIew);
            languageOptionsSwitchTextView.setText("Show Hebrew vowels");
            languageOption = UserDataClass.getInstance().GetPrefBool("cp_showhebrewvowels");
            Switch languageOptions = (Switch) view.findViewById(R.id.wordLanguageOptionsSwitch);
            languageOptions.setChecked(languageOption);
            languageOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    languageOption = isChecked;
                    UserDataClass.getInstance().SetPrefBoolean("cp_showhebrewvowels", languageOption);
                    // Redraws the current word at once, with or without vowels.
                    ShowWordWithOption();
                }
            });

        } else {
            languageOptionsLayout.setVisibility(View.GONE);
        }

        //set up the toast fragment for showing users messages
        toastFragment = new ToastFragment();
        // Added through the child fragment manager. The commit runs asynchronously, and the toast
        // is used only when the exercise ends, through ShowToastFixed.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.wordExerciseToastLayout, toastFragment);
        fragmentTransaction.commit();

        // Skipped when the exercise has no words, since SetExerciseWord reads the first shuffled
        // index.
        if (nNumWordForExercise > 0) SetExerciseWord();
        UserDataClass.getInstance().SetLastAction("exercise","word");

    }

    /**
     * Moves to the next word, or does nothing on the last one. Any pending auto-progress is
     * cancelled first, so a manual tap and the timer cannot both advance the pointer.
     */
    private void Next() {

        //setting the next word or exit the exercise
        if (autoProgressTimer != null) {
            autoProgressTimer.cancel();
        }
        // Example: with 4 words and the pointer at 2, the pointer becomes 3 and the button turns
        // into a greyed "Done". A later tap finds 3 + 1 is not below 4 and returns.
        if (nLearningListPointer+1 < nNumWordForExercise) {
            nLearningListPointer = nLearningListPointer + 1;
            SetExerciseWord();
        } else {
            return;//Done on the answered last word: the answer button stays off
        }
        if (nLearningListPointer+1 == nNumWordForExercise) {
            Button b = (Button) getView().findViewById(R.id.wordNextButton);
            b.setText("Done");
            b.setTextColor(Color.parseColor("#CCCCCC"));
        }
        // Re-enabled because HandleRowClick disabled it for the previous word.
        Button answerButton = (Button) getView().findViewById(R.id.wordAnswerButton);
        answerButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorYaarnBlue));
        answerButton.setEnabled(true);

    }

    /**
     * Called only from the language switch. It shows the full "word" value, not the
     * underscore-split part that SetExerciseWord shows for the chinese and traditional channels.
     */
    private void ShowWordWithOption() {
        //toggle check when user clicks on switch about hebrew vowels
        String strNewWord = currentWordValues.getAsString("word");
        if (learnlanguage.equals("hebrew")) {
            if (!languageOption) {
                //strip vowels off
                strNewWord = MiscClass.getInstance().RemoveHebrewVowels(strNewWord);
            }

        }
        TextView wordTextView = (TextView) getView().findViewById(R.id.wordWordTextView);
        wordTextView.setText(strNewWord);
    }

    private void SetExerciseWord() {
        //this is called after word is gotten right (auto-progresses)
        //or else when user manually progresses to a new word

        if (wordExerciseFeedbackView != null) {
            // Removes the previous feedback banner, loads the word at the current pointer, fills
            // every row, shows the stored scores and rebuilds the media player before playing the
            // word.
            FrameLayout feedbackFrameLayout = (FrameLayout) getView().findViewById(R.id.wordFeedbackFrameLayout);

            // Fades the banner out over 150 ms as it is removed.
            Animation anim = new AlphaAnimation(1,0);
            anim.setDuration(150);
            wordExerciseFeedbackView.setAnimation(anim);
            feedbackFrameLayout.removeView(wordExerciseFeedbackView);

        }
        // Shown one-based, so pointer 0 of 4 reads "- Word 1 of 4 -".
        String strNumWordText = "- Word "+(nLearningListPointer+1) + " of " + nNumWordForExercise+" -";
        wordWordOfTextView.setText(strNumWordText);
        int nWordIndex = wordsIndexesForExerciseArray.get(nLearningListPointer).intValue();
        currentWordValues = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid,topicid,nWordIndex);
        String strNewWord = currentWordValues.getAsString("word");
        String strLearnWord = strNewWord;
        // For these channels the word holds two forms joined by an underscore. chinese shows the
        // part before it and traditional the part after, so "a_b" shows "a" or "b".
        if (channelid.equals("chinese")) {
            String[] stringArray = strNewWord.split("_");
            strLearnWord =  stringArray[0];
        } else if (channelid.equals("traditional")) {
            String[] stringArray = strNewWord.split("_");
            strLearnWord = stringArray[1];
        }

        if (learnlanguage.equals("hebrew")) {
            if (!languageOption) {
                //strip vowels off
                strLearnWord = MiscClass.getInstance().RemoveHebrewVowels(strLearnWord);
            }

        }

        final TextView wordTextView = (TextView) getView().findViewById(R.id.wordWordTextView);
        // Setting alpha to 0 and then animating it to 1 over 250 ms fades in each new word.
        wordTextView.setAlpha(0);
        wordTextView.setText("");
        wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,50.0f);
        wordTextView.setText(strLearnWord);
        wordTextView.animate().alpha(1.0f).setDuration(250);

        //pick a row for correct answer
        nCorrectRow = (int)(Math.random() * nNumRows);

        //random index for incorrect meanings
        List<Integer> randomWordsIndexList = new ArrayList<Integer>();
        // Every other index in the topic is a candidate wrong answer.
        for (int i =0;i<nNumWordsInTopic;i++) {
            randomWordsIndexList.add(new Integer(i));
        }

        // Passing an Integer object removes by value, not by position, so the current word never
        // appears as a wrong answer.
        randomWordsIndexList.remove(new Integer(nWordIndex));
        Collections.shuffle(randomWordsIndexList);

        // Steps through the shuffled wrong answers and advances only on wrong rows, so no two rows
        // show the same word. Example: with 5 rows and correct row 2, rows 0, 1, 3 and 4 read list
        // entries 0, 1, 2 and 3.
        int nRandomIndex = 0;//always show image
        for (int i = 0; i < nNumRows;i++) {
            //show image for every answer
            ImageView imageView = rowCircleImageViews.get(i);
            // Resets each row's dot, replacing any red dot a wrong answer set on the previous
            // word.
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.word_dot);
            imageView.setImageBitmap(bitmap);

            LinearLayout layout = rowLayouts.get(i);
            // Clears the highlight, restores full opacity and makes the row clickable again after
            // the previous answer.
            layout.setBackgroundResource(0);
            layout.setAlpha(1.0f);
            layout.setClickable(true);

            TextView textView = rowTextViews.get(i);
            if (i != nCorrectRow) {
                int nIncorrectIndex = randomWordsIndexList.get(nRandomIndex).intValue();
                ContentValues dummyValues = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid,topicid,nIncorrectIndex);
                String strWord = dummyValues.getAsString("meaning");
                textView.setText(strWord);
                nRandomIndex = nRandomIndex + 1;
            } else {
                textView.setText(currentWordValues.getAsString("meaning"));
            }
        }

        // Shows the stored ticks for this word through SetProgressCircles.
        int[] scoresArray = ScoresDataClass.getInstance(null).GetScoresForWord(channelid, topicid, nWordIndex);
        SetProgressCircles(scoresArray);

        // A fresh player for each word; its prepared listener starts playback once playMp3 has
        // prepared it.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        playMp3(currentWordValues.getAsByteArray("sndbytes"),false);

    }

    /**
     * Scores an answer and shows feedback. nRow is the tapped row, or nCorrectRow when the answer
     * button asks for the answer. On the last word it also reports totals and shows the summary
     * toast.
     */
    private void HandleRowClick(int nRow,boolean bolFromAnswerButton) {
        Button answerButton = (Button) getView().findViewById(R.id.wordAnswerButton);
        answerButton.setTextColor(Color.parseColor("#CCCCCC"));
        // Stays disabled until Next, so the answer can be revealed at most once per word.
        answerButton.setEnabled(false);

        int nWordIndex = wordsIndexesForExerciseArray.get(nLearningListPointer);
        wordExerciseFeedbackView = new ExerciseFeedbackViewSubclass(this.getContext());

        if (nCorrectRow == nRow) {//clicked row matches correctRow
            PlayWave(true);

            if (!bolFromAnswerButton) {
                // Only the first entry is 1; the -1 entries leave the other three ticks as they
                // were.
                int[] newScoresArray = new int[4];
                newScoresArray[0] = 1;
                newScoresArray[1] = -1;
                newScoresArray[2] = -1;
                newScoresArray[3] = -1;

                SetProgressCircles(newScoresArray);
                nNumCorrect = nNumCorrect + 1;
                // Records this correct answer as 1 for the word, then audits the learning list and
                // adds the moved and added counts to the running totals.
                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, topicid, nWordIndex, 0, 1);
                ContentValues auditValues = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid, topicid);//do an audit on learning list after a correct answer. Could be slightly redundant
                nNumWordsLeftLearningList = nNumWordsLeftLearningList + auditValues.getAsInteger("NumMovedOffLearningList").intValue();
                nNumWordAddedToLearningList = nNumWordAddedToLearningList + auditValues.getAsInteger("NumAddedToLearningList").intValue();
            }

            if (bolFromAnswerButton) {
                if (nLearningListPointer+1 < nNumWordForExercise) {
                    String strMessage = "Tap 'Next' to progress...";
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"),strMessage);

                } else {
                    //completed exercise
                    String strMessage = "Exercise complete";
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"),strMessage);
                }
            } else {
                if (nLearningListPointer+1 < nNumWordForExercise) {
                    String strMessage = "Correct! Progressing...";
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"),strMessage);
                    wordExerciseFeedbackView.StartAnimateBar();
                    // Tapping the banner stops the auto-progress and keeps the learner on this
                    // word until they tap Next.
                    wordExerciseFeedbackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoProgressTimer.cancel();
                            String strMessage = "Tap 'Next' to progress...";
                            wordExerciseFeedbackView.Clicked(strMessage);
                        }
                    });

                    //delay for 2 seconds then Next()
                    autoProgressTimer = new Timer();
                    autoProgressTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Next();
                                }
                            });

                        }
                    },2000);
                } else {//full exercise complete
                    String strMessage = "Correct! Exercise complete";
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"),strMessage);
                }
            }


            // Rows stop taking taps; the tapped correct row is highlighted and the rest are dimmed
            // to 30%.
            for (int i = 0; i <  nNumRows;i++) {
                LinearLayout layout = rowLayouts.get(i);
                layout.setClickable(false);
                if (i != nRow) {
                    layout.setAlpha(0.3f);
                } else {
                    layout.setBackgroundResource(R.drawable.multichoice_row_correct);
                }
            }

        } else {//incorrect row
            PlayWave(false);
            if (nLearningListPointer+1 < nNumWordForExercise) {
                String strMessage = "Incorrect. Tap 'Next'...";
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"),strMessage);

            } else {
                String strMessage = "Incorrect. Exercise Complete.";
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"),strMessage);

            }
            if (!bolFromAnswerButton) {
                // All four entries are 0, so every tick for this word is hidden after a wrong
                // answer.
                int[] newScoresArray = new int[4];
                newScoresArray[0] = 0;
                newScoresArray[1] = 0;
                newScoresArray[2] = 0;
                newScoresArray[3] = 0;

                SetProgressCircles(newScoresArray);
                nNumIncorrect = nNumIncorrect + 1;
                // Records the wrong answer as 0, then audits the learning list as the correct
                // branch does.
                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, topicid, nWordIndex, 0, 0);
                ContentValues auditValues = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid, topicid);//do an audit on learning list after an incorrect answer
                nNumWordsLeftLearningList = nNumWordsLeftLearningList + auditValues.getAsInteger("NumMovedOffLearningList").intValue();
                nNumWordAddedToLearningList = nNumWordAddedToLearningList + auditValues.getAsInteger("NumAddedToLearningList").intValue();
            }
            // Highlights the correct row, marks the tapped row with a red dot at 75% opacity and
            // dims the others to 30%.
            for (int i =0; i < nNumRows;i++) {
                LinearLayout layout = rowLayouts.get(i);
                layout.setClickable(false);
                if (i == nCorrectRow) {
                    layout.setBackgroundResource(R.drawable.multichoice_row_correct);
                } else {

                    if (i == nRow) {
                        layout.setAlpha(0.75f);
                        ImageView imageView = rowCircleImageViews.get(i);
                        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.dot_red);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        layout.setAlpha(0.3f);
                    }
                }
            }
        }

        FrameLayout feedbackFrameLayout = (FrameLayout) getView().findViewById(R.id.wordFeedbackFrameLayout);
        Animation anim = new AlphaAnimation(0,1);
        anim.setDuration(150);
        wordExerciseFeedbackView.setAnimation(anim);
        // Fades the new banner in over 150 ms; SetExerciseWord removes it again.
        feedbackFrameLayout.addView(wordExerciseFeedbackView);


        // True on the last word after either a row tap or a reveal, since both paths reach this
        // point.
        if (nNumWordForExercise == (nLearningListPointer + 1)) {
            if (exerciseDoneListener != null){

                // Read after this answer's audit, so the size reflects this answer.
                nLearningListSize = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);
                ContentValues exerciseFinishedInfo = new ContentValues();
                exerciseFinishedInfo.put("NumCorrect",new Integer(nNumCorrect));
                exerciseFinishedInfo.put("NumIncorrect",new Integer(nNumIncorrect));
                exerciseFinishedInfo.put("NumWordsLeftLearningList",new Integer(nNumWordsLeftLearningList));
                exerciseFinishedInfo.put("NumWordAddedToLearningList",new Integer(nNumWordAddedToLearningList));
                exerciseFinishedInfo.put("LearningListSize",new Integer(nLearningListSize));
                exerciseDoneListener.ExerciseDoneCallback(exerciseFinishedInfo);

            }
            // Built as HTML, with bold tags and line breaks, and handed to the toast fragment.
            String strMessage = "<strong>EXERCISE COMPLETE</strong>" + "<br>" + "<strong>"+nNumCorrect+" out of "+nNumWordForExercise+" correct</strong>" + "<br>" + nNumWordsLeftLearningList + " words graduated from the Learning List" + "<br>" + nNumWordAddedToLearningList + " words added to the Learning List";
            toastFragment.ShowToastFixed(strMessage);//setting fragment to fixed

        }
    }


    /**
     * Each entry maps to one tick icon, in the order word, meaning, spelling, listening. A value
     * of 1 shows the tick, -1 leaves it unchanged, and any other value hides it.
     */
    private void SetProgressCircles(int[] scoresArray) {

        if (scoresArray[0] != -1) {//word score
            ImageView wordImageView = (ImageView) getView().findViewById(R.id.wordExWordTickImageView);
            wordImageView.setVisibility(scoresArray[0]==1 ? View.VISIBLE : View.GONE);
        }
        if (scoresArray[1] != -1) {
            ImageView meaningImageView = (ImageView) getView().findViewById(R.id.wordExMeaningTickImageView);
            meaningImageView.setVisibility(scoresArray[1]==1 ? View.VISIBLE : View.GONE);
        }
        if (scoresArray[2] != -1) {
            ImageView spellingImageView = (ImageView) getView().findViewById(R.id.wordExSpellingTickImageView);
            spellingImageView.setVisibility(scoresArray[2]==1 ? View.VISIBLE : View.GONE);
        }
        if (scoresArray[3] != -1) {
            ImageView listeningImageView = (ImageView) getView().findViewById(R.id.wordExListeningTickImageView);
            listeningImageView.setVisibility(scoresArray[3]==1 ? View.VISIBLE : View.GONE);
        }


    }


    /**
     * Plays the correct or incorrect sound on its own short-lived player, separate from the word
     * player.
     */
    private void PlayWave(boolean bolHappy) {
        int nSoundId = bolHappy?R.raw.correct:R.raw.incorrect;
        AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(nSoundId);
        FileDescriptor fd = afd.getFileDescriptor();

        MediaPlayer correctPlayer = new MediaPlayer();
        correctPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
                // When the feedback sound ends, the current word's pronunciation plays again,
                // unless Closing has already let the player go.
                if (ExerciseWordFragment.this.mediaPlayer != null) playMp3(currentWordValues.getAsByteArray("sndbytes"),false);
            }
        });
        int nSystemVolume = 50;
        // Maps a level from 0 to 100 onto a log curve. At 50, log(50)/log(100) is about 0.85,
        // which gives a volume of about 0.15 on both channels.
        float log1=(float)(Math.log(100-nSystemVolume)/Math.log(100));
        float computedVolume = 1-log1;
        correctPlayer.setVolume(computedVolume,computedVolume);

        try {
            // The offset and length select the raw resource's bytes within the descriptor; the
            // descriptor is closed once the player has its data source.
            correctPlayer.setDataSource(fd,afd.getStartOffset(),afd.getLength());
            afd.close();
            correctPlayer.setLooping(false);
            correctPlayer.prepare();
            correctPlayer.start();

        } catch (IOException e) {
        }
    }
    /**
     * Receives NumCorrect, NumIncorrect, NumWordsLeftLearningList, NumWordAddedToLearningList and
     * LearningListSize as Integer values once the last word is answered.
     */
    public interface OnExerciseDoneListener {
        public void ExerciseDoneCallback(ContentValues exerciseFinishedInfo);
    }

    /**
     * Stops the timer and word playback. Setting mediaPlayer to null is what PlayWave's completion
     * listener checks before it replays the word.
     */
    public void Closing() {
        if (autoProgressTimer != null) {
            autoProgressTimer.cancel();
        }
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;


    }


    public void SetExerciseDonelistener(OnExerciseDoneListener listener) {
        exerciseDoneListener = listener;
    }

    /**
     * Writes the sound bytes to a temporary file in the app cache, then gives its descriptor to
     * the shared player and prepares it. Nothing here calls start; the OnPreparedListener set in
     * SetExerciseWord does that.
     */
    private void playMp3(byte[] mp3SoundByteArray, boolean deleteFile) {

        try {
            // create temp file that will hold byte array
            File tempFile = File.createTempFile("declan", "mp3", getContext().getCacheDir());
            tempFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(mp3SoundByteArray);
            fos.close();

            // resetting mediaplayer instance to evade problems
            mediaPlayer.reset();

            // After setDataSource the player has what it needs from the descriptor, so the stream
            // is closed and the file deleted before prepare.
            FileInputStream fis = new FileInputStream(tempFile);
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            tempFile.delete();

            mediaPlayer.prepare();
        } catch (IOException ex) {
            ex.toString();
            ex.printStackTrace();
        }

    }

}
