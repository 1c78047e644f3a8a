package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExerciseMeaningFragment extends Fragment {

    private String channelid;
    private int topicid;
    private boolean languageOption; // whether or not hebrew vowels are switched on
    private String learnlanguage; // current learning language, used to size the row text

    private int nNumWordsInTopic; // number of words in the current topic
    private int nNumRows; // number of answers in the current exercise, normally 5
    private int nCorrectRow = 0; // which row number is currently correct

    List<LinearLayout> rowLayouts;
    List<ImageView> rowCircleImageViews;
    List<TextView> rowTextViews;

    private int nLearningListPointer = 0; // current word pointer into ordered array of words to exercise

    TextView wordWordOfTextView; // '- word 1 of 15 -'

    List<Integer> wordsIndexesForExerciseArray;
    int nNumWordForExercise;

    ExerciseFeedbackViewSubclass wordExerciseFeedbackView = null; // animated feedback for single word exercise
    ToastFragment toastFragment;

    Timer autoProgressTimer = null;

    private int nNumCorrect;
    private int nNumIncorrect;
    private int nNumWordsLeftLearningList;
    private int nNumWordAddedToLearningList;
    private int nLearningListSize; // reported in exercise done

    //========================================================================================================
    // call back to tell the parent we have finished, basic summary details
    public interface OnExerciseDoneListener {
        public void ExerciseDoneCallback(ContentValues contentValues);
    }
    /**
     * Callers pass an ExerciseWordFragment.OnExerciseDoneListener; when none is set, the done
     * callback is skipped.
     */
    private ExerciseWordFragment.OnExerciseDoneListener exerciseDoneListener;
    public void SetExerciseDonelistener(ExerciseWordFragment.OnExerciseDoneListener listener){
        exerciseDoneListener = listener;
    }

    //========================================================================================================
    public ExerciseMeaningFragment() {

    }

    // read the arguments and prepare the words for this exercise
    //========================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must hold "channelid" and "id" before the fragment is created.
        this.channelid = getArguments().getString("channelid");
        this.topicid = getArguments().getInt("id");

        // only hebrew
        if (this.channelid.equals("hebrew")){
            // Only set for Hebrew; for other channels it stays false, and it is only read together
            // with a Hebrew check.
            languageOption = UserDataClass.getInstance().GetPrefBool("cp_showhebrewvowels");
        }

        // Row text sizing uses learnlanguage, while word splitting and vowel removal use
        // channelid.
        learnlanguage = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid).getAsString("learnlanguage");

        nNumCorrect = 0;
        nNumIncorrect = 0;
        nNumWordsLeftLearningList = 0;
        nNumWordAddedToLearningList = 0;

        ContentValues cvTopicData = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid, topicid);

        // nNumRows is capped by this count so that each row can show a different word of the
        // topic.
        nNumWordsInTopic = cvTopicData.getAsInteger("number");

        // number of boxes shown on screen, normally 5 but if less words in topic, then lower
        nNumRows = 5;  if (nNumWordsInTopic < 5) nNumRows = nNumWordsInTopic ;

        // get this topic word indexes
        wordsIndexesForExerciseArray = ScoresDataClass.getInstance(null).GetWordIndexesForExercise(channelid, topicid, 1);

        nNumWordForExercise = wordsIndexesForExerciseArray.size();

        // Shuffled in place so the presentation order changes each time; nLearningListPointer
        // walks this shuffled order.
        Collections.shuffle(wordsIndexesForExerciseArray);

    }

    // Inflate the view for this fragment
    //========================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exercise_meaning, container, false);
    }

    // look up a resource id by its name
    private static int getResId(String resName, Class<?> c)
    {
        try {
            Field idField = c.getDeclaredField(resName);
            // R.id fields are static, so the object passed to getInt is ignored; -1 is returned
            // when no field of that name exists.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by the screen's dpi over the 160 dpi baseline; at 480 dpi, 1 dp becomes 3 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel; at 480 dpi, 300 px gives 100 dp.
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    // called after 'onCreateView'
    //========================================================================================================
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        wordWordOfTextView = (TextView)view.findViewById(R.id.meaningWordOfTextView);
        final Button nextButton = (Button)view.findViewById(R.id.meaningNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Next();
            }
        });

        // 0 or 1 words to exercise then disable next button
        if (nNumWordForExercise < 2){
            // With fewer than two words, the first word is also the last, so there is nothing to
            // move on to.
            nextButton.setTextColor(Color.parseColor("#CCCCCC"));
            nextButton.setEnabled(false);
        }

        Button answerButton = (Button)view.findViewById(R.id.meaningAnswerButton);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the correct row, so this always takes the correct branch of
                // HandleRowClick, with showAnswer true so no score is recorded.
                HandleRowClick(nCorrectRow, true);
            }
        });

        rowLayouts = new ArrayList<LinearLayout>();
        rowCircleImageViews = new ArrayList<ImageView>();
        rowTextViews = new ArrayList<TextView>();

        // maybe font smaller so that we can have 5 rows
        // grab the units to be used for setLayoutParams(ViewGroup.MarginLayoutParams lp)
        DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
        int dpHeight = displayMetrics.heightPixels;
        float floatDPheight = dpHeight / displayMetrics.density;
        // The pixel height in dp; 1920 px at 480 dpi gives 640, tested against 320 below.
        float floatDpHeight = convertPixelsToDp(dpHeight, this.getContext());

        // Pixels in one dp, used as a multiplier so the margins below are given in dp.
        final int dpi = convertDpToPixel(1, this.getContext());

        for (int i=0; i<nNumRows; i++){

            // The layout must define ids ending 0 to 4 for the image, text and row views, because
            // they are looked up by name.
            String imageviewname = "meaningExerciseImageView" + i;
            int resID = getResId(imageviewname, R.id.class);
            ImageView iv = (ImageView)getView().findViewById(resID);

            rowCircleImageViews.add(iv);

            String textviewname = "meaningExerciseTextView" + i;
            resID = getResId(textviewname, R.id.class);
            TextView tv = (TextView)getView().findViewById(resID);

            rowTextViews.add(tv);

            // CJK and Hebrew rows always get 23 dp text and a top margin on the circle; other
            // languages change only when the height test passes, otherwise they keep the layout
            // defaults.
            if (learnlanguage.equals("chinese") || learnlanguage.equals("traditional") ||
                    learnlanguage.equals("japanese") || learnlanguage.equals("korean") || learnlanguage.equals("hebrew"))
            {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
                lp.setMargins(0, 8 * dpi, 0, 0);
                iv.setLayoutParams(lp);

            }else if (floatDpHeight>320) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();
                lp.setMargins(10 * dpi, 0, 0, 2 * dpi);
                tv.setLayoutParams(lp);

                ViewGroup.MarginLayoutParams lpi = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
                lpi.setMargins(0, 5 * dpi, 0, 0);
                iv.setLayoutParams(lpi);
            }

            String layoutname = "meaningExerciseRow" + i;
            resID = getResId(layoutname, R.id.class);
            LinearLayout ll = (LinearLayout)getView().findViewById(resID);

            rowLayouts.add(ll);
            final int rowIndex = i;
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HandleRowClick(rowIndex, false);
                }
            });
        }

        // hide the unused rows
        for (int rowIndex=nNumRows; rowIndex<5; rowIndex++){
            // The layout has five fixed rows; rows from nNumRows to 4 are hidden when the topic
            // has fewer than five words.
            String layoutname = "meaningExerciseRow" + rowIndex;
            int resID = getResId(layoutname, R.id.class);
            LinearLayout ll = (LinearLayout)getView().findViewById(resID);
            ll.setVisibility(View.GONE);
        }

        // Holds the summary shown when the last word is answered.
        toastFragment = new ToastFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.meaningExerciseToastLayout, toastFragment);
        ft.commit();


        // View is ready, call function to set first exercise word
        if (nNumWordForExercise > 0) SetExerciseWord();

        UserDataClass.getInstance().SetLastAction("exercise", "meaning");
    }

    //========================================================================================================
    private void Next(){

        // Cancel first so a pending auto-progress cannot advance a second time after a manual tap.
        if (autoProgressTimer != null) autoProgressTimer.cancel();

        // The pointer never moves past the last index, so an extra tap at the end loads nothing
        // and leaves the answer button as it is.
        if ( (nLearningListPointer+1)<nNumWordForExercise ){
            // increment
            nLearningListPointer++;

            // load up the next word
            SetExerciseWord();
        } else {
            return; // Done on the answered last word: the answer button stays off
        }
        // Checked after the increment, so reaching the last word relabels the button straight
        // away.
        if ( (nLearningListPointer+1)==nNumWordForExercise ){
            // we are at the end, grey out NEXT button
            Button next = (Button)getView().findViewById(R.id.meaningNextButton);
            next.setText("Done");
            next.setTextColor(Color.parseColor("#CCCCCC"));
        }
        // Each new word starts with the answer button usable again.
        Button answerButton = (Button)getView().findViewById(R.id.meaningAnswerButton);
        answerButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorYaarnBlue));
        answerButton.setEnabled(true);
    }

    //========================================================================================================
    private void SetExerciseWord(){

        // remove current feedback view, if there is one
        if (wordExerciseFeedbackView != null){

            // The previous word's feedback view is removed before the new word is laid out.
            FrameLayout fl = (FrameLayout)getView().findViewById(R.id.meaningFeedbackFrameLayout);

            Animation alphaGoneChild = new AlphaAnimation(1f, 0f);
            alphaGoneChild.setDuration(150);
            wordExerciseFeedbackView.setAnimation(alphaGoneChild);
            fl.removeView(wordExerciseFeedbackView);

        }

        // first '- word 1 of 15 -'
        wordWordOfTextView.setText("- Word " + (nLearningListPointer+1) + " of " + nNumWordForExercise + " -");

        // grab the file index of the word to do, there is no find, it is a stepwise
        int nWordIndexInHebrewFile = wordsIndexesForExerciseArray.get(nLearningListPointer);

        // The word is fetched by its index in the topic file, not by position in the shuffled
        // list.
        ContentValues cvWordData = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(this.channelid, this.topicid, nWordIndexInHebrewFile);
        String meaning = cvWordData.getAsString("meaning");

        // some definitions have extra text in brackets [], remove it
        int nSemiColon = meaning.indexOf("[");
        if (nSemiColon>=0) {
            // Cuts one character before the '[' so the separating space goes too; "to eat [v]"
            // becomes "to eat".
            meaning= meaning.substring(0, nSemiColon-1);
        }

        TextView meaningWordTextView = (TextView)getView().findViewById(R.id.meaningWordTextView);
        meaningWordTextView.setText(meaning);

        // which row will the answer be shown in?
        nCorrectRow = (int)(Math.random() * nNumRows);

        // create a list 0,1,2,3,4,5,6, .... nNumWordsInTopic
        List<Integer> listIndexes = new ArrayList<Integer>();
        // The correct word is then removed by value (a boxed Integer, so remove(Object) rather
        // than remove(index)), leaving nNumWordsInTopic - 1 candidates, enough for nNumRows - 1
        // wrong answers.
        for (int a=0; a<this.nNumWordsInTopic; a++){
            listIndexes.add(new Integer(a));
        }
        // remove the correct one
        listIndexes.remove(new Integer(nWordIndexInHebrewFile)); // obj

        // randomise
        Collections.shuffle(listIndexes);

        // Advances only on wrong rows, so it takes the first nNumRows - 1 entries of the shuffled
        // list.
        int arrayIndex = 0; // move through array of shuffles indexes, one for each choice, all except correct one

        for (int a=0; a<nNumRows; a++){

            //============================================
            // manage image view
            //============================================
            ImageView iv = rowCircleImageViews.get(a);
            // Resets the red dot a wrong answer may have left on this row.
            iv.setImageBitmap(BitmapFactory.decodeResource(this.getContext().getResources(), R.mipmap.meaning_dot));

            //============================================
            // manage layouts
            //============================================
            LinearLayout ll = rowLayouts.get(a);
            // Undoes the background, fading and click lock set when the previous word was
            // answered.
            ll.setBackgroundResource(0);
            ll.setAlpha(1.0f);
            ll.setClickable(true);

            //============================================
            // manage text view
            //============================================
            TextView tv = rowTextViews.get(a);

            if (a != nCorrectRow){ // grab other rows for wrong answers, correct row is manipulated after

                int hebrewIndex = listIndexes.get(arrayIndex);

                ContentValues cvOtherWordData = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(this.channelid, this.topicid, hebrewIndex);
                String strDisplayWord = cvOtherWordData.getAsString("word");
                // Chinese words are stored as "simplified_traditional"; part 0 is simplified, part
                // 1 traditional.
                if (this.channelid.equals("chinese")) {
                    String[] all = strDisplayWord.split("_");
                    strDisplayWord = all[0]; // simplified
                }else if (this.channelid.equals("traditional")) {
                    String[] all = strDisplayWord.split("_");
                    strDisplayWord = all[1]; // traditional Chinese
                }
                // for Hebrew, remove the vowels unless they are switched on
                else if ((languageOption == false) && this.channelid.equals("hebrew")) {
                    strDisplayWord = MiscClass.getInstance().RemoveHebrewVowels(strDisplayWord);
                }

                tv.setText(strDisplayWord);
                arrayIndex++;
            }
            else{ // grab correct word from original array

                String strDisplayWord = cvWordData.getAsString("word");
                if (this.channelid.equals("chinese")) {
                    String[] all = strDisplayWord.split("_");
                    strDisplayWord = all[0]; // simplified
                }else if (this.channelid.equals("traditional")) {
                    String[] all = strDisplayWord.split("_");
                    strDisplayWord = all[1]; // traditional Chinese
                }
                // for Hebrew, remove the vowels unless they are switched on
                else if ((languageOption == false) && this.channelid.equals("hebrew")) {
                    strDisplayWord = MiscClass.getInstance().RemoveHebrewVowels(strDisplayWord);
                }

                tv.setText(strDisplayWord);
            }
        }
        // progression circle
        SetProgressCircles(ScoresDataClass.getInstance(null).GetScoresForWord(channelid, topicid, nWordIndexInHebrewFile));

    }

    //========================================================================================================
    // handle row click for all rows, or the answer button when showAnswer is true
    private void HandleRowClick(int rowIndex, boolean showAnswer){

        // turn OFF answer button
        Button answerButton = (Button)getView().findViewById(R.id.meaningAnswerButton);
        // Disabled at once so a word cannot be revealed again after it is answered.
        answerButton.setTextColor(Color.parseColor("#CCCCCC"));
        answerButton.setEnabled(false);

        // grab the file index of the word to do
        final int nWordIndexInHebrewFile = wordsIndexesForExerciseArray.get(nLearningListPointer);

        // A new feedback view is made for every answer; SetExerciseWord removes it when the next
        // word loads.
        wordExerciseFeedbackView = new ExerciseFeedbackViewSubclass(this.getContext());

        if (nCorrectRow == rowIndex){ // correct!!!

            PlayWave(true); // correct

            // Scores and counts change only for a tapped row; revealing with the answer button
            // counts as neither correct nor incorrect.
            if (showAnswer == false) {
                //  set score
                SetProgressCircles(new int[]{-1, 1, -1, -1});
                nNumCorrect++; // overall count for the exercise

                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, topicid, nWordIndexInHebrewFile, 1, 1); // 1 for meaning, 1=correct
                // check whether words moved on or off the learning list

                ContentValues cvAudit = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid, topicid);
                nNumWordsLeftLearningList = nNumWordsLeftLearningList + cvAudit.getAsInteger("NumMovedOffLearningList");
                nNumWordAddedToLearningList = nNumWordAddedToLearningList + cvAudit.getAsInteger("NumAddedToLearningList");

            }

            // A revealed answer never auto-progresses; the user taps Next.
            if (showAnswer) {
                if ((nLearningListPointer + 1) < nNumWordForExercise) { // not the last word
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"), "Tap 'Next' to progress..."); // orange
                } else { // is the last word
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"), "Exercise complete"); // orange
                }
            }
            else if ((nLearningListPointer+1)<nNumWordForExercise) { // not the last word
                // Auto-progress runs only when more words remain.
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Progressing..."); // green
                wordExerciseFeedbackView.StartAnimateBar();

                // tapping the feedback stops the auto progress
                wordExerciseFeedbackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Tapping the feedback keeps the word on screen until Next is tapped.
                        autoProgressTimer.cancel(); // turn off timer thread
                        wordExerciseFeedbackView.Clicked("Tap 'Next' to progress...");
                    }
                });

                // Timer tasks run on the timer's own thread, so Next is posted to the UI thread
                // because it changes views.
                TimerTask autoProgressTimerTask = new TimerTask()
                {
                    public void run()
                    {
                        if (getActivity() != null) ExerciseMeaningFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Next();
                            }
                        });
                    }
                };

                // A new timer for each correct answer; Next and Closing cancel it.
                autoProgressTimer = new Timer();
                autoProgressTimer.schedule(autoProgressTimerTask, 2000); // 2 seconds

            }
            else { // is the last word
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Exercise complete"); // green
            }

            // for each row, prevent future clicks
            // if rowClicked, make row green
            // else make row faded

            for (int a=0; a<nNumRows; a++){

                LinearLayout ll = rowLayouts.get(a);
                // Rows stay unclickable so each word takes only one answer, until SetExerciseWord
                // restores them.
                ll.setClickable(false);

                if (a != rowIndex){
                    ll.setAlpha(0.30f);
                }
                else{ // rowIndex is what we clicked
                    ll.setBackgroundResource(R.drawable.multichoice_row_correct);
                }
            }
        }
        else{ // incorrect!!!

            PlayWave(false); // incorrect

            if ((nLearningListPointer+1)<nNumWordForExercise) { // not the last word
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"), "Incorrect. Tap 'Next'..."); // red
            }
            else { // is the last word
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"), "Incorrect. Exercise Complete."); // red
            }

            // The answer button passes the correct row, so this branch is reached only by tapping
            // a wrong row.
            if (showAnswer == false){
                //  set score
                SetProgressCircles(new int[]{0, 0, 0, 0});
                nNumIncorrect++; // overall count for the exercise

                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, topicid, nWordIndexInHebrewFile, 1, 0); // 1 for meaning
            }

            // for each row, prevent future clicks
            // if correctRow, make row green
            // else if rowClicked, make row red and change circle
            for (int a=0; a<nNumRows; a++){

                LinearLayout ll = rowLayouts.get(a);
                ll.setClickable(false);

                if (a == nCorrectRow){
                    ll.setBackgroundResource(R.drawable.multichoice_row_correct);
                }
                else if (a == rowIndex){
                    // make semi transparent
                    ll.setAlpha(0.75f);

                    ImageView examIV = rowCircleImageViews.get(a);
                    examIV.setImageBitmap(BitmapFactory.decodeResource(this.getContext().getResources(), R.mipmap.dot_red));
                }
                else { // other rows are faded
                    ll.setAlpha(0.30f);
                }
            }
        }

        FrameLayout fl = (FrameLayout)getView().findViewById(R.id.meaningFeedbackFrameLayout);

        // Fades the feedback in over 150 ms.
        Animation alphaInChild = new AlphaAnimation(0f, 1f);
        alphaInChild.setDuration(150);

        wordExerciseFeedbackView.setAnimation(alphaInChild);

        fl.addView(wordExerciseFeedbackView);

        //================================================================
        ContentValues cvAudit = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid, topicid);
        nNumWordsLeftLearningList = nNumWordsLeftLearningList + cvAudit.getAsInteger("NumMovedOffLearningList");
        nNumWordAddedToLearningList = nNumWordAddedToLearningList + cvAudit.getAsInteger("NumAddedToLearningList");

        // Completion is reached by any answer to the last word, including a reveal.
        if (nNumWordForExercise == (nLearningListPointer+1) ){ // exercise completed

            if (exerciseDoneListener != null){
                // fire call back to parent
                nLearningListSize = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);
                ContentValues contentValues = new ContentValues();
                contentValues.put("NumCorrect", new Integer(nNumCorrect));
                contentValues.put("NumIncorrect", new Integer(nNumIncorrect));
                contentValues.put("NumWordsLeftLearningList", new Integer(nNumWordsLeftLearningList));
                contentValues.put("NumWordAddedToLearningList", new Integer(nNumWordAddedToLearningList));
                contentValues.put("LearningListSize", new Integer(nLearningListSize));
                exerciseDoneListener.ExerciseDoneCallback(contentValues);
            }

            // The summary is HTML; ShowToastFixed shows it in the toast fragment.
            String strSummary = "<strong>EXERCISE COMPLETE</strong><br>"; // header
            strSummary += ("<strong>" + nNumCorrect + " out of " + nNumWordForExercise + " correct</strong><br>");
            strSummary += (nNumWordsLeftLearningList + " words graduated from the Learning List<br>");
            strSummary += (nNumWordAddedToLearningList + " words added to the Learning List");
            toastFragment.ShowToastFixed(strSummary);
        }
    }

    //=============================================================================================
    // update the progress circles for the current word
    private void SetProgressCircles(int[] nScores){

        // Entries are the word, meaning, spelling and listening ticks in that order; -1 leaves a
        // tick as it is, 1 shows it, any other value hides it.
        if (nScores[0] != -1){ // if not -1 (same as not set)
            ImageView service = (ImageView)getView().findViewById(R.id.meaningExWordTickImageView);
            service.setVisibility(nScores[0]==1? View.VISIBLE : View.GONE);
        }
        if (nScores[1] != -1){ // if not -1 (same as not set)
            ImageView dots = (ImageView)getView().findViewById(R.id.meaningExMeaningTickImageView);
            dots.setVisibility(nScores[1]==1? View.VISIBLE : View.GONE);
        }
        if (nScores[2] != -1){ // if not -1 (same as not set)
            ImageView spelling = (ImageView)getView().findViewById(R.id.meaningExSpellingTickImageView);
            spelling.setVisibility(nScores[2]==1? View.VISIBLE : View.GONE);
        }
        if (nScores[3] != -1){ // if not -1 (same as not set)
            ImageView waveform = (ImageView)getView().findViewById(R.id.meaningExListeningTickImageView);
            waveform.setVisibility(nScores[3]==1? View.VISIBLE : View.GONE);
        }
    }

    //=============================================================================================
    private void PlayWave(boolean bCorrect){

        int resource = R.raw.incorrect;
        if (bCorrect==true) resource = R.raw.correct;

        Context context = this.getContext();
        Resources res = context.getResources();

        AssetFileDescriptor afd = res.openRawResourceFd(resource);
        FileDescriptor fd = afd.getFileDescriptor();
        MediaPlayer mediaplayer = new MediaPlayer();

        // volume on a logarithmic scale, for a percentage of 50
        final double LOG_BASE_VOLUME = Math.log(100);
        // 1 - ln(50)/ln(100) is about 1 - 3.912/4.605, giving a volume of roughly 0.15.
        float volume = (float) (1-(Math.log(100 - 50) / LOG_BASE_VOLUME));

        mediaplayer.setVolume(volume,volume);
        mediaplayer.setOnCompletionListener(mp -> mp.release());

        // A failed load just means no sound is played.
        try {
            // The raw resource sits inside the package file, so the offset and length select just
            // its bytes from the descriptor.
            mediaplayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaplayer.setLooping(false);
            mediaplayer.prepare();
            mediaplayer.start();
        }
        catch (IOException ex) {}
    }

    //=============================================================================================
    public void Closing(){
        // The owner calls this so a pending auto-progress does not fire after the exercise is
        // closed.
        if (autoProgressTimer != null) autoProgressTimer.cancel();
    }
}
