/*
 * Runs a missing-character exercise. Each word chosen for exercise type 2 is shown with one
 * character hidden under a cover view, above a grid of candidate cells in which exactly one cell
 * holds the hidden character. onCreate loads and shuffles the word indexes, and onViewCreated
 * sizes the grid and builds the first board through SetExerciseWord. A grid tap, or the Answer
 * button, passes through HandleItemClick: it shrinks the cover, colours the cells, plays a sound,
 * records the score unless the answer was revealed, and overlays an ExerciseFeedbackViewSubclass.
 * A correct tap schedules Next after two seconds unless the overlay is tapped first, and answering
 * the last word sends the totals to the listener and shows a summary toast.
 */
package com.pellanor.declanflashcards;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExerciseGridFragment extends Fragment {


    //region Variables

    public interface OnExerciseDoneListener {
        void ExerciseDoneCallback(ContentValues contentValues);
    }

    private RecyclerView gridExerciseRecyclerView;
    private ExerciseGridRecyclerViewAdapter exerciseGridRecyclerViewAdapter;
    /**
     * Number of grid cells: 20 rounded down to a multiple of the column count.
     */
    private int numGrids;
    private String channelid,learnlanguage;

    /**
     * Overlay for the current answer. HandleItemClick creates a new one each time and
     * SetExerciseWord removes it.
     */
    ExerciseFeedbackViewSubclass gridExerciseFeedbackView = null;

    private int nTopicIndex;
    private int nNumWordAddedToLearningList;
    private int nLearningListSize;
    private int nNumWordsInTopic;
    private int nNumCorrect;
    private int nNumIncorrect;
    private int nNumWordsLeftLearningList;
    /**
     * Count of words in this exercise. nLearningListPointer runs from 0 to this count minus 1.
     */
    int nNumWordForExercise;
    /**
     * Shuffled word indexes for the topic, visited in this order.
     */
    List<Integer> wordsIndexesForExerciseArray;
    private int nLearningListPointer = 0;
    private ExerciseWordFragment.OnExerciseDoneListener exerciseDoneListener;
    ToastFragment toastFragment;
    TextView gridWordOfTextView;
    /**
     * Set after a correct tap so that Next runs 2 seconds later. Next, Closing and a tap on the
     * overlay cancel it.
     */
    Timer autoProgressTimer=null;

    List<LinearLayout> rowLayouts;
    List<ImageView> rowCircleImageViews;
    List<TextView> rowTextViews;

    int nMissingCharPos; //position in word of missing character
    int nCorrectRow; //the row that contains the correct character

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelid = getArguments().getString("channelid");
        learnlanguage=ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid).getAsString("learnlanguage");
        nTopicIndex = getArguments().getInt("id");

        nNumCorrect = 0;
        nNumIncorrect = 0;   //user incorrectly guessed word
        nNumWordsLeftLearningList = 0;
        nNumWordAddedToLearningList = 0;

        ContentValues contentValues2 = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid,nTopicIndex);
        nNumWordsInTopic=contentValues2.getAsInteger("number");

        // Asks for the words of exercise type 2, the same exType that is passed when scores are
        // saved.
        wordsIndexesForExerciseArray = ScoresDataClass.getInstance(null).GetWordIndexesForExercise(channelid,nTopicIndex,2);
        nNumWordForExercise=wordsIndexesForExerciseArray.size();

        Collections.shuffle(wordsIndexesForExerciseArray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exercise_grid, container, false);
    }

    /**
     * Reads the named static int field of class c by reflection; getInt ignores its argument for
     * static fields, and any exception yields -1.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        gridWordOfTextView = view.findViewById(R.id.gridWordOfTextView);

        //region Determine number of columns
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        int gridColoumnWidthDP=70;
        if (dpHeight>=700)
            gridColoumnWidthDP=80;
        // Rounds the screen width in dp to whole columns. For example, 411 dp wide and under 700
        // dp tall gives 411/70 + 0.5 = 6.37, so 6 columns and 20 - 20 % 6 = 18 cells.
        int nColumns= (int) (dpWidth / gridColoumnWidthDP + 0.5);
        numGrids=20-20%nColumns;  //round down to nearest multiple of columns
        //endregion

        gridExerciseRecyclerView = view.findViewById(R.id.gridExerciseRecyclerView);
        GridLayoutManager gridLayoutManager= new GridLayoutManager(getContext(), nColumns);
        gridExerciseRecyclerView.setLayoutManager(gridLayoutManager);

        exerciseGridRecyclerViewAdapter = new ExerciseGridRecyclerViewAdapter(getActivity(), null);
        gridExerciseRecyclerView.setAdapter(exerciseGridRecyclerViewAdapter);
        exerciseGridRecyclerViewAdapter.setClickListener(new ExerciseGridRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are ignored while the grid is disabled, which lasts from an answer until
                // SetExerciseWord re-enables it.
                if (gridExerciseRecyclerView.isEnabled()) HandleItemClick(position,false);
            }
        });

        Button btnNext = view.findViewById(R.id.gridNextButton);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Next();
            }
        });
        // With fewer than two words there is nothing to move to, so Next is greyed out and
        // disabled.
        if(nNumWordForExercise<2){
            btnNext.setTextColor(Color.parseColor("#CCCCCC"));
            btnNext.setEnabled(false);
        }

        Button btnAnswer = view.findViewById(R.id.gridAnswerButton);
        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reveals the answer by treating it as a tap on the correct cell with the cheat
                // flag set, so no score or count changes.
                HandleItemClick(nCorrectRow,true);
            }
        });

        //region Add toast fragment
        toastFragment = new ToastFragment();
        // Hosts the toast in a child container; it is used for the end-of-exercise summary.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.gridExerciseToastLayout, toastFragment);
        ft.commit();
        //endregion

        if (nNumWordForExercise>0) SetExerciseWord();

        UserDataClass.getInstance().SetLastAction("exercise","grid");
    }

    private void Next() {

        // Cancels a pending auto-advance so that pressing Next by hand does not advance a second
        // time when the timer fires.
        if (autoProgressTimer!=null)
            autoProgressTimer.cancel();

        // Advances only while a later word remains; with 5 words, pointer 3 moves to 4, and at
        // pointer 4 the method returns.
        if (nLearningListPointer+1<nNumWordForExercise) {
            nLearningListPointer++;

            SetExerciseWord();
        } else {
            return;    // Done on the answered last word: the Answer button stays off
        }

        // On reaching the last word the Next button reads Done and is greyed, but it stays
        // enabled; pressing it then takes the early-return branch.
        if (nLearningListPointer+1==nNumWordForExercise) {
            Button btn = getView().findViewById(R.id.gridNextButton);
            btn.setText("Done");
            btn.setTextColor(Color.parseColor("#CCCCCC"));
        }

        // Runs only when a new word was loaded.
        Button btnAnswer = getView().findViewById(R.id.gridAnswerButton);
        // The Answer button is re-enabled because HandleItemClick disables it on every answer.
        btnAnswer.setTextColor(ContextCompat.getColor(getContext(), R.color.colorYaarnBlue));
        btnAnswer.setEnabled(true);
    }

    private void SetExerciseWord() {

        // Takes the previous answer's overlay off the screen before the new word is shown.
        if (gridExerciseFeedbackView!=null) {   //removes feedback overlay view
            FrameLayout frameLayout = getView().findViewById(R.id.gridFeedbackFrameLayout);
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(150);
            gridExerciseFeedbackView.setAnimation(anim);
            frameLayout.removeView(gridExerciseFeedbackView);
        }

        // Lets grid taps through again for the new word.
        gridExerciseRecyclerView.setEnabled(true);

        gridWordOfTextView.setText("- Word "+(nLearningListPointer+1)+" of "+nNumWordForExercise+" -");

        int index=wordsIndexesForExerciseArray.get(nLearningListPointer);
        ContentValues contentValues = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid,nTopicIndex,index);
        String word= contentValues.getAsString("word");

        // For these two channels the stored word holds two forms separated by "_": "chinese" uses
        // the first and "traditional" the second.
        if (channelid.equals("chinese")) {
            String[] words=word.split("_");
            word=words[0];
        } else if (channelid.equals("traditional")) {
            String[] words=word.split("_");
            word=words[1];
        }

        TextView wordTextView=getView().findViewById(R.id.gridWordTextView);

        // Picks a random character position from 0 to length - 1 to hide.
        nMissingCharPos =(int)(Math.random()*word.length());

        final String finalWord = word;  //for runnable
        // Posted so that the work runs on a later pass of the UI thread, where the TextView's
        // layout is used to place the cover over the hidden character.
        wordTextView.post(new Runnable() {
            @Override
            public void run() {
                wordTextView.setText(finalWord);

                Layout l = wordTextView.getLayout();
                int nLineBaseline=l.getLineForOffset(nMissingCharPos);
                // x is the horizontal offset of the hidden character, and the line's top and
                // bottom give its vertical span.
                int x = (int)l.getPrimaryHorizontal(nMissingCharPos);
                int nSpaceheight = l.getLineTop(nLineBaseline);
                int nBottom = l.getLineBottom(nLineBaseline);
                int offset = l.getLineEnd(nLineBaseline);

                Rect boundsChinese = new Rect();
                wordTextView.getPaint().getTextBounds(finalWord, nMissingCharPos, nMissingCharPos + 1, boundsChinese);
                int chinesecharheight = boundsChinese.height();
                int chinesecharwidth = boundsChinese.width();

                int nInset=20;

                View blackView = getView().findViewById(R.id.gridExerciseBlackView);   //cover the missing character
                int w = (int) (chinesecharwidth * 1.15);
                // The cover is 1.15 times the glyph's bound width. Its height is the line bottom
                // minus a 20 px inset and its top margin is the line top plus 20; for example,
                // line top 0 and bottom 120 give a height of 100 at margin 20.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, nBottom - nInset);
                params.setMargins(x, nSpaceheight + nInset , 0, 0);
                blackView.setLayoutParams(params);
            }
        });

        TextView meaningTextView=getView().findViewById(R.id.gridMeaningTextView);
        meaningTextView.setText(contentValues.getAsString("meaning"));

        //region Set board rows

        nCorrectRow = (int)(Math.random()*numGrids);  //randomise where correct char goes [within row and col]

        ArrayList<String> rows = WordFileXWFClass.getInstance(null).GetCharacterArrayForTopic(channelid,nTopicIndex,index);

        // List.remove(Object) removes only the first match, so each character of the word removes
        // one copy from the candidates.
        for(int x=0;x<word.length();x++)
            rows.remove(word.substring(x,x+1));
        rows.remove("_");

        // Too few candidates: the list is padded with random characters from the channel's range
        // [base, top). For example, base 100 and top 200 give codes 100..199. A random character
        // is skipped only when the word contains it, so it can repeat another entry.
        if (rows.size()<numGrids) {

            ContentValues contentValues1 = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);
            int unicodebase=contentValues1.getAsInteger("grid_unicodebase");
            int nUnichars=contentValues1.getAsInteger("grid_unicodetop")-unicodebase;

            do {
                int newrand=(int)((Math.random()*nUnichars)%nUnichars)+unicodebase;
                Character c = (char)newrand;
                String newstr = c.toString();   //Math.random() range from 0 to less than 1

                    if (!word.contains(newstr)) //if not already in array
                       rows.add(newstr);

            } while (rows.size()<numGrids);

        } else if (rows.size()>numGrids) {

            // Too many candidates: entries are dropped from the end until exactly numGrids remain.
            do {

                rows.remove(rows.size()-1);
            } while(rows.size()>numGrids);
        }

        Collections.shuffle(rows);  //shuffles array around

        // Overwrites one cell after the shuffle so that the hidden character sits at nCorrectRow;
        // the candidate that was in that cell is lost.
        rows.set(nCorrectRow,word.substring(nMissingCharPos,nMissingCharPos+1));

        exerciseGridRecyclerViewAdapter.updateData(rows);

        //endregion

        int[] scores = ScoresDataClass.getInstance(null).GetScoresForWord(channelid,nTopicIndex,index);

        // Sets the tick images from the stored scores for this word.
        SetProgressCircles(scores);
    }

    private void HandleItemClick(final int rowClicked, boolean boolShowCheatAnswer) {

        Button btnAnswer = getView().findViewById(R.id.gridAnswerButton);
        btnAnswer.setTextColor(Color.parseColor("#CCCCCC"));
        // The Answer button stays off until Next loads another word.
        btnAnswer.setEnabled(false);

        int index=wordsIndexesForExerciseArray.get(nLearningListPointer);

        gridExerciseFeedbackView = new ExerciseFeedbackViewSubclass(getContext());

        gridExerciseRecyclerView.setEnabled(false);

        final View blackView = getView().findViewById(R.id.gridExerciseBlackView);

        // The cover shrinks from its measured height to 10 px over 250 ms. Its top margin grows by
        // the same amount so the bottom edge stays put: with height 100 and top 20, a height of 40
        // gives a margin of 80, still ending at 120.
        int blackheight=blackView.getMeasuredHeight();

        int oldtmargin= blackView.getTop();

        ValueAnimator heightAnimator = ValueAnimator.ofInt(blackheight, 10);  //shrink black view to reveal the character
        final int finalblackheight = blackheight;
        final int finalOldtmargin = oldtmargin;
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int newheight = (Integer) animator.getAnimatedValue();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blackView.getLayoutParams();
                params.height=newheight;
                params.topMargin = finalOldtmargin +(finalblackheight -newheight);
                blackView.setLayoutParams(params);
            }
        });
        heightAnimator.setDuration(250);
        heightAnimator.start();

        if (nCorrectRow==rowClicked) {   //Correct

            PlayWave(true);

            if (!boolShowCheatAnswer) {

                // -1 leaves a tick unchanged, so only the third tick (spelling) is switched on.
                SetProgressCircles(new int[]{-1,-1,1,-1});
                nNumCorrect++;
                int exType=2;
                // Records a score of 1 for exercise type 2.
                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid,nTopicIndex,index,exType,1);
            }

            // Passes -1 as the wrong cell, so only the correct cell is coloured.
            exerciseGridRecyclerViewAdapter.HandleClick(nCorrectRow,-1);    //filled with green

            // A revealed answer gets an orange message with no bar animation and no auto-advance.
            if (boolShowCheatAnswer) {   //cheat answer, done immediately
                if (nLearningListPointer+1<nNumWordForExercise)
                    gridExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"),"Tap 'Next' to progress...");   //orange
                else
                    gridExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"),"Exercise complete");   //orange

            } else {

                if (nLearningListPointer + 1 < nNumWordForExercise) {

                    gridExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Progressing...");
                    gridExerciseFeedbackView.StartAnimateBar();

                    // Tapping the overlay cancels the pending advance, stops the bar and asks for
                    // a manual Next.
                    gridExerciseFeedbackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            autoProgressTimer.cancel();
                            gridExerciseFeedbackView.Clicked("Tap 'Next' to progress...");
                        }
                    });

                    autoProgressTimer = new Timer();
                    // TimerTask runs on a background thread, so Next is posted to the UI thread;
                    // it is skipped when the fragment has no activity. The 2000 ms delay matches
                    // the bar's 2000 ms animation.
                    autoProgressTimer.schedule(new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               Next();
                                                           }
                                                       });
                                                   }
                                               },
                            2000);  //waits 2 seconds then calls Next
                } else {

                    gridExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Exercise complete");
                }
            }

        } else { //WRONG guess

            PlayWave(false);

            // Colours the correct cell and also the wrongly tapped cell.
            exerciseGridRecyclerViewAdapter.HandleClick(nCorrectRow,rowClicked);    //wrong filled red

            if (nLearningListPointer+1<nNumWordForExercise)
                gridExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"),"Incorrect. Tap 'Next'...");
            else //exercise complete
                gridExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"),"Incorrect. Exercise Complete.");  //red

            if (!boolShowCheatAnswer) {

                // 0 hides all four ticks.
                SetProgressCircles(new int[]{0,0,0,0});   //not shown for cheat answers
                nNumIncorrect++;
                int exType=2;
                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid,nTopicIndex,index,exType,0);
            }
        }

        // Fades the new overlay in over 150 ms.
        FrameLayout frameLayout = getView().findViewById(R.id.gridFeedbackFrameLayout);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(150);
        gridExerciseFeedbackView.setAnimation(anim);
        frameLayout.addView(gridExerciseFeedbackView);

        // The audit runs after every answer, and its moved-off and added counts accumulate over
        // the whole exercise.
        ContentValues contentValues = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid,nTopicIndex);
        nNumWordsLeftLearningList+=contentValues.getAsInteger("NumMovedOffLearningList");
        nNumWordAddedToLearningList+=contentValues.getAsInteger("NumAddedToLearningList");

        // True on any answer to the last word, revealed answers included, so the summary goes out
        // then.
        if (nNumWordForExercise==nLearningListPointer+1) {

            if (exerciseDoneListener != null) {

                nLearningListSize = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, nTopicIndex);
                ContentValues returnValues = new ContentValues();
                returnValues.put("NumCorrect", new Integer(nNumCorrect));
                returnValues.put("NumIncorrect", new Integer(nNumIncorrect));
                returnValues.put("NumWordsLeftLearningList", new Integer(nNumWordsLeftLearningList));
                returnValues.put("NumWordAddedToLearningList", new Integer(nNumWordAddedToLearningList));
                returnValues.put("LearningListSize", new Integer(nLearningListSize));
                exerciseDoneListener.ExerciseDoneCallback(returnValues);
            }

            String strToast = "<strong>EXERCISE COMPLETE</strong>";
            strToast += "<br>";
            strToast += "<strong>" + nNumCorrect + " out of " + nNumWordForExercise + " correct</strong>";
            strToast += "<br>" ;
            strToast += nNumWordsLeftLearningList + " words graduated from the Learning List";
            strToast += "<br>" ;
            strToast += nNumWordAddedToLearningList + " words added to the Learning List";

            // The summary string uses HTML tags for bold text and line breaks.
            toastFragment.ShowToastFixed(strToast);
        }
    }

    /**
     * Each entry controls one tick, in the order word, meaning, spelling, listening: 1 shows it,
     * -1 leaves it as it is, and any other value hides it.
     */
    private void SetProgressCircles(int[] progressArray) {

        if (progressArray[0]!=-1)
            ((ImageView) getView().findViewById(R.id.gridExWordTickImageView)).setVisibility(progressArray[0]==1 ? View.VISIBLE : View.GONE);
        if (progressArray[1]!=-1)
            ((ImageView) getView().findViewById(R.id.gridExMeaningTickImageView)).setVisibility(progressArray[1]==1 ? View.VISIBLE : View.GONE);
        if (progressArray[2]!=-1)
            ((ImageView) getView().findViewById(R.id.gridExSpellingTickImageView)).setVisibility(progressArray[2]==1 ? View.VISIBLE : View.GONE);
        if (progressArray[3]!=-1)
            ((ImageView) getView().findViewById(R.id.gridExListeningTickImageView)).setVisibility(progressArray[3]==1 ? View.VISIBLE : View.GONE);
    }

    private void PlayWave(boolean bolCorrect) {

        int resID = bolCorrect ? R.raw.correct : R.raw.incorrect;
        AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(resID);
        FileDescriptor fdWave = afd.getFileDescriptor();

        MediaPlayer mediaPlayer = new MediaPlayer();
        // Gives 1 - log(50)/log(100) = 1 - 0.849, about 0.15 of full volume.
        final float volume = (float) (1 - (Math.log(50) / Math.log(100)));   //log volume curve, 100 is highest
        mediaPlayer.setVolume(volume, volume);
        // The player releases itself once playback completes.
        mediaPlayer.setOnCompletionListener(mp -> mp.release());
        try {
            // Plays the raw resource as a slice of the package file, using the descriptor's start
            // offset and length; the descriptor is closed once the player holds it.
            mediaPlayer.setDataSource(fdWave, afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
        }
    }


    /**
     * Stops a pending auto-advance so that Next does not run after the exercise is closed.
     */
    public void Closing() {
        if (autoProgressTimer!=null)
            autoProgressTimer.cancel();
    }

    /**
     * This listener receives the summary values when the last word is answered.
     */
    public void SetExerciseDonelistener(ExerciseWordFragment.OnExerciseDoneListener listener)
    {
        this.exerciseDoneListener = listener;
    }
}
