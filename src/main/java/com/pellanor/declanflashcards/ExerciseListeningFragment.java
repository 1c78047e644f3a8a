/*
 * Runs a listening exercise: it plays a word's recorded pronunciation and asks the user to pick
 * that word's meaning from up to five rows. onCreate reads the channel and topic from the
 * arguments and loads a shuffled list of word indexes. onViewCreated wires the rows, the buttons,
 * the media player and a child toast fragment, then SetExerciseWord loads the first word. A row
 * tap or the answer button goes to HandleRowClick, which scores the pick and shows a feedback
 * banner. It then either schedules Next after two seconds or, at the last word, reports the totals
 * and shows a completion toast. nLearningListPointer is the shared position in the word list, and
 * Closing must be called to release the player and stop the timer.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ExerciseListeningFragment extends Fragment   {
    private String channelid;
    private int topicid;
    TextView wordWordOfTextView;

    /**
     * Row index, from 0 to nNumRows-1, that holds the correct meaning; it is picked at random in
     * SetExerciseWord and compared in HandleRowClick.
     */
    private int nCorrectRow;
    /**
     * Number of answer rows shown: five, or fewer when the topic has fewer words.
     */
    private int nNumRows;
    /**
     * nNumWordsInTopic bounds the word indexes used for wrong answers. nNumWordsLeftLearningList
     * adds up the counts of words moved off the learning list, as returned by each audit.
     */
    private int nNumWordsInTopic, nNumWordsLeftLearningList;
    private int nLearningListSize;
    private int nNumCorrect, nNumIncorrect;
    private int  nNumWordAddedToLearningList;

    int  nNumWordForExercise;
    /**
     * Position in wordsIndexesForExerciseArray of the current word; it only grows, and only
     * through Next.
     */
    private int nLearningListPointer=0;

    private ToastFragment toastFragment;

    private ExerciseWordFragment.OnExerciseDoneListener exerciseDoneListener;

    List<ImageView> rowCircleImageViews;
    List<LinearLayout> rowLayouts;
    List<TextView> rowTextViews;
    /**
     * Topic word indexes chosen for this exercise; they are shuffled once in onCreate, and that
     * order holds for the whole run.
     */
    List<Integer> wordsIndexesForExerciseArray;
    private  MediaPlayer mediaPlayer;
    /**
     * Cache file holding the bytes of the sound being played; it is replaced on each play and
     * deleted in Closing.
     */
    private File tempMp3;
    /**
     * Feedback banner for the current answer; it stays null until the first answer, and
     * SetExerciseWord removes it when the next word loads.
     */
    ExerciseFeedbackViewSubclass wordExerciseFeedbackView=null;
    /**
     * One timer is kept at a time, for either the first word's delayed sound or the auto-advance
     * after a correct pick, so that Next and Closing can cancel whichever is pending.
     */
    Timer autoProgressTimer=null;



    public ExerciseListeningFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding "channelid" and "id"; both are read
        // with no check.
        channelid=getArguments().getString("channelid");
        topicid=getArguments().getInt("id");
        nNumCorrect=0;
        nNumIncorrect=0;
        nNumWordsLeftLearningList=0;
        nNumWordAddedToLearningList=0;
        // The topic's "number" value is its word count, and the indexes 0 to that count minus 1
        // form the pool of wrong answers.
        nNumWordsInTopic= TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid, topicid).getAsInteger("number");
        // Example: a topic with 3 words gets 3 rows, and rows 3 and 4 are hidden later in
        // onViewCreated.
        nNumRows=5;
        if (nNumWordsInTopic<nNumRows)
            nNumRows=nNumWordsInTopic;

        // 3 is the same exercise number that HandleRowClick passes when it saves a score.
        wordsIndexesForExerciseArray =  ScoresDataClass.getInstance(null).GetWordIndexesForExercise(channelid,topicid,3);
        nNumWordForExercise = wordsIndexesForExerciseArray.size();
        Collections.shuffle(wordsIndexesForExerciseArray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exercise_listening, container, false);
    }


    /**
     * Finds a static int field by name through reflection, so R.id constants can be picked by a
     * built string. getInt ignores its argument for a static field. A missing name returns -1,
     * which callers pass straight to findViewById.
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
     * Scales by densityDpi/160 and rounds; for example, at 480 dpi, 1 dp gives 3 px.
     */
    private static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Inverse of convertDpToPixel, without rounding; for example, 1920 px at 480 dpi gives 640 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        wordWordOfTextView = (TextView)view.findViewById(R.id.listeningWordOfTextView);

        // A single player is used for every word sound; playMp3 resets it before each new source.
        mediaPlayer = new MediaPlayer();
        // Puts back the normal button image, which was swapped for the pressed image when playback
        // began.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mediaPlayer)
            {

                ImageButton imgbtn;
                imgbtn=(ImageButton)getView().findViewById(R.id.listeningPronunciationImageButton);
                imgbtn.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.listening_button));

            }
        });
        // playMp3 only prepares the player, and playback starts from this callback.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });


        Button btn;
        btn=(Button)view.findViewById(R.id.listeningNextButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Next();
            }
        });
        // With fewer than two words there is never a next word, so Next is disabled from the
        // start.
        if (nNumWordForExercise<2)
        {
            btn.setTextColor(Color.parseColor("#CCCCCC"));
            btn.setEnabled(false);
        }

        btn=(Button)view.findViewById(R.id.listeningAnswerButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Passing the correct row with bReveal true shows the answer without changing any
              // score.
              HandleRowClick(nCorrectRow,true)  ;
            }
        });


        rowLayouts=new ArrayList<LinearLayout>();
        rowCircleImageViews=new ArrayList<ImageView>();
        rowTextViews=new ArrayList<TextView>();
        String str;

        // The screen height is turned into dp to choose a layout size, and nPaddingPix is 1 dp in
        // pixels, used as the unit for the margins below.
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dpHeight = metrics.heightPixels;
        dpHeight=convertPixelsToDp(dpHeight,getContext());
        int nPaddingPix=0;
        nPaddingPix=convertDpToPixel(1,getContext());



        // View IDs are found by their numeric suffix; for example, row 2 uses
        // listeningExerciseImageView2, listeningExerciseTextView2 and listeningExerciseRow2.
        for (int i=0;i<nNumRows;i++)
        {
            int resID;
            str= "listeningExerciseImageView"+String.valueOf(i);
            resID=getResId(str,R.id.class);
            ImageView imgv;
            imgv= (ImageView)getView().findViewById(resID);
            rowCircleImageViews.add(imgv);

            str= "listeningExerciseTextView"+String.valueOf(i);
            resID=getResId(str,R.id.class);
            TextView txtv;
            txtv= (TextView)getView().findViewById(resID);
            rowTextViews.add(txtv);


            // Screens taller than 320 dp get 20 dp text, a 10 dp left and 1 dp bottom margin on
            // the text, and a 5 dp top margin on the dot.
            if (dpHeight>640/2)
            {
                txtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

                ViewGroup.MarginLayoutParams marginParamsImg = (ViewGroup.MarginLayoutParams) txtv.getLayoutParams();
                marginParamsImg.setMargins(10*nPaddingPix, 0*nPaddingPix, 0*nPaddingPix, 1*nPaddingPix);
                txtv.setLayoutParams(marginParamsImg);

                ViewGroup.MarginLayoutParams marginParamsImgView = (ViewGroup.MarginLayoutParams) imgv.getLayoutParams();
                marginParamsImgView.setMargins(0*nPaddingPix, 5*nPaddingPix, 0*nPaddingPix, 0*nPaddingPix);
                imgv.setLayoutParams(marginParamsImgView);

            }


            str= "listeningExerciseRow"+String.valueOf(i);
            resID=getResId(str,R.id.class);
            LinearLayout ll;
            ll= (LinearLayout)getView().findViewById(resID);

            rowLayouts.add(ll);
            // This final copy lets each row's listener keep its own index instead of the loop
            // variable.
            final int nRow=i;
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HandleRowClick(nRow,false);

                }
            });

        }

        // The layout always holds five rows, so the unused ones are removed from the layout with
        // GONE.
        for (int i=nNumRows;i<5;i++)
        {
            int resID;
            str= "listeningExerciseRow"+String.valueOf(i);
            resID=getResId(str,R.id.class);
            LinearLayout ll;
            ll= (LinearLayout)getView().findViewById(resID);
            ll.setVisibility(View.GONE);

        }

        // This child fragment shows the completion message at the end of the exercise.
        toastFragment=new ToastFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.listeningExerciseToastLayout, toastFragment);
        ft.commit();


        // With an empty word list no word is loaded, and nothing is played or filled in.
        if (nNumWordForExercise>0) SetExerciseWord();

        UserDataClass.getInstance().SetLastAction("exercise", "listening");

    }

    /**
     * Cancels any pending timer first, so that a manual tap and the auto-advance cannot both move
     * forward. At the last word a tap returns with no change. When the move lands on the last word
     * the button is relabelled Done; for example, with 4 words, moving from 2 to 3 gives 3+1==4.
     * The answer button is enabled again for the new word.
     */
    private void Next()
    {
        if (autoProgressTimer!=null)
            autoProgressTimer.cancel();
        if ((nLearningListPointer+1)<nNumWordForExercise)
        {
            nLearningListPointer++;
            SetExerciseWord();
        }
        else
            return;
        if ((nLearningListPointer+1)==nNumWordForExercise)
        {
            Button btn=(Button)getView().findViewById(R.id.listeningNextButton);
            btn.setText("Done");
            btn.setTextColor(Color.parseColor("#CCCCCC"));

        }
        Button btn;
        btn=(Button)getView().findViewById(R.id.listeningAnswerButton);
        btn.setTextColor(ContextCompat.getColor(getContext(),R.color.colorYaarnBlue));
        btn.setEnabled(true);

    }

    /**
     * Fades out and removes the previous banner, sets the caption, loads the word's values, and
     * stops any sound still playing before the new one starts.
     */
    private void SetExerciseWord()
    {
        if (wordExerciseFeedbackView!=null)
        {
            FrameLayout frameLayout=(FrameLayout)getView().findViewById(R.id.listeningFeedbackFrameLayout);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(150);
            wordExerciseFeedbackView.setAnimation(alphaAnimation);
            frameLayout.removeView(wordExerciseFeedbackView);
        }

        // The caption counts from 1, so pointer 0 of 5 words reads "1 of 5".
        wordWordOfTextView.setText("- Word pronunciation "+(nLearningListPointer+1)+" of "+nNumWordForExercise+" -");

        int nWordIndex= wordsIndexesForExerciseArray.get(nLearningListPointer);

        ContentValues wordAtWordIndexContentValues = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid, topicid, nWordIndex);

        mediaPlayer.stop();

        // A final copy lets the timer and touch listener below reach the word's values.
        final  ContentValues currentWordValues;
        currentWordValues=wordAtWordIndexContentValues;

        final ImageButton listeningSoundButton;
        listeningSoundButton=(ImageButton) getView().findViewById(R.id.listeningPronunciationImageButton);
        listeningSoundButton.setSoundEffectsEnabled(false);
        // Only the first word waits a second before playing. The timer runs off the UI thread, so
        // its work is posted to the UI thread.
        if (nLearningListPointer==0)
        {
            // Plays the first word after a one second delay. Kept in autoProgressTimer so that
            // Next and Closing cancel it too.
            autoProgressTimer = new Timer();
            autoProgressTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.listening_button_down);
                            listeningSoundButton.setImageBitmap(bitmap);
                            playMp3(currentWordValues.getAsByteArray("sndbytes"));
                        }
                    });

                }

            }, 1000);
        }
        else
        {
            listeningSoundButton.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.listening_button_down));
            playMp3(currentWordValues.getAsByteArray("sndbytes"));
        }
        // Returns false so the touch is not consumed and normal touch handling still runs. Only the
        // touch's first event (the finger going down) replays the sound.
        listeningSoundButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    Bitmap bitmap=BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.listening_button_down);
                    listeningSoundButton.setImageBitmap(bitmap);

                    playMp3(currentWordValues.getAsByteArray("sndbytes"));
                }

                return false;
            }
        });



        // Math.random() is below 1, so the row falls in 0 to nNumRows-1; for example, with 5 rows,
        // 0.99 gives row 4.
        nCorrectRow=(int)(Math.random()*nNumRows);



        // The wrong-answer pool is every topic index except the current word, shuffled, and the
        // first nNumRows-1 entries are used. remove(Integer) removes by value, not by position.
        // Example: a topic of 6 words with current word 2 gives the pool {0,1,3,4,5}, and 4 wrong
        // rows take its first four entries. Since nNumRows never exceeds nNumWordsInTopic, the
        // pool has enough entries.
        List<Integer> nWrongWords=new ArrayList<Integer>();
        for (int i=0;i<nNumWordsInTopic;i++)
            nWrongWords.add(new Integer(i));
        nWrongWords.remove(new Integer(nWordIndex));
        Collections.shuffle(nWrongWords);



        int nCurrentIndexInWrongArray=0;
        for (int i=0;i<nNumRows;i++)
        {
            // Reset the row circle
            ImageView imageView= rowCircleImageViews.get(i);
            imageView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.listening_dot));

            // Set it to clickable and alpha
            View vw;
            // Clears the previous answer's highlight and dimming and makes the row tappable again,
            // because HandleRowClick locked every row.
            vw=rowLayouts.get(i);
            vw.setBackgroundResource(0);
            vw.setAlpha(1.0f);
            vw.setClickable(true);

            TextView textView;
            textView=rowTextViews.get(i);
            if (i==nCorrectRow)
            {
                textView.setText(currentWordValues.getAsString("meaning"));
            }
            else
            {
                // This counter moves only on wrong rows, so the correct row does not use up a pool
                // entry.
                int nWrongWordIndex= nWrongWords.get(nCurrentIndexInWrongArray);
                ContentValues tempContentValues;
                tempContentValues= WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid, topicid, nWrongWordIndex);
                textView.setText(tempContentValues.getAsString("meaning"));
                nCurrentIndexInWrongArray++;
            }

        }

        int nScores[];
        // The saved score array has four entries, which SetProgressCircles maps to its four ticks.
        nScores=ScoresDataClass.getInstance(null).GetScoresForWord(channelid,topicid,nWordIndex);
        SetProgressCircles(nScores);

    }

    /**
     * nRow is the picked row, and bReveal is true when the call comes from the answer button. The
     * answer button is disabled and a new banner is built for every call.
     */
    private void HandleRowClick(int nRow, boolean bReveal)
    {
        Button btn;
        btn=(Button)getView().findViewById(R.id.listeningAnswerButton);
        btn.setTextColor(Color.parseColor("#CCCCCC"));
        btn.setEnabled(false);



        int currentWordIndex= wordsIndexesForExerciseArray.get(nLearningListPointer);
        wordExerciseFeedbackView=new ExerciseFeedbackViewSubclass(getContext());

        if (nCorrectRow==nRow)
        {
            PlayWave(true);

            // Only a real pick is scored. Index 3 (the listening tick) is set, and -1 leaves the
            // other ticks as they are. A score of 1 is saved, then the learning list is audited
            // and its moved and added counts are added to the totals.
            if (bReveal==false)
            {
                int arrayOfTicks[]={-1,-1,-1,-1};
                arrayOfTicks[3]=1;
                SetProgressCircles(arrayOfTicks);
                nNumCorrect++;
                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid,topicid,currentWordIndex,3,1);
                ContentValues contentValues=ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid,topicid);
                nNumWordsLeftLearningList=nNumWordsLeftLearningList+contentValues.getAsInteger("NumMovedOffLearningList");
                nNumWordAddedToLearningList=nNumWordAddedToLearningList+contentValues.getAsInteger("NumAddedToLearningList");
            }

            // A revealed answer shows an orange hint and never auto-advances.
            if (bReveal)
            {
                if ((nLearningListPointer+1)<nNumWordForExercise) {
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"), "Tap 'Next' to progress...");
                }
                else
                {
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"), "Exercise complete");

                }

            }
            else
            {
                // A correct pick before the last word shows a green banner with an animated bar
                // and calls Next after 2000 ms. Tapping the banner cancels that timer and leaves
                // the advance to the Next button.
                if ((nLearningListPointer+1)<nNumWordForExercise) {
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Progressing...");
                    wordExerciseFeedbackView.StartAnimateBar();
                    wordExerciseFeedbackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoProgressTimer.cancel();
                            wordExerciseFeedbackView.Clicked("Tap 'Next' to progress...");

                        }
                    });

                    autoProgressTimer = new Timer();
                    autoProgressTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            // TimerTask runs on a background thread, so Next is posted to the UI
                            // thread, while the screen is still there.
                            if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Next();
                                }
                            });


                        }

                    }, 2000);
                }
                else
                {
                    wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Exercise complete");
                }
            }

            // Locks every row, dims the others and highlights the picked row.
            for (int i=0;i<nNumRows;i++)
            {
                View vw;
                vw=rowLayouts.get(i);
                vw.setClickable(false);
                if (i!=nRow)
                    vw.setAlpha(0.3f);
                else
                    vw.setBackgroundResource(R.drawable.multichoice_row_correct);
            }

        }
        else
        {
            // The answer button always passes nCorrectRow, so this branch is reached only by
            // tapping a wrong row.
            PlayWave(false);

            if ((nLearningListPointer+1)<nNumWordForExercise)
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"),"Incorrect. Tap 'Next'...");
            else
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"), "Incorrect. Exercise Complete.");
            // Zeros hide all four ticks, and a score of 0 is saved for this word.
            if (bReveal==false) {
                int arrayOfTicks[] = {0, 0,0, 0};
                SetProgressCircles(arrayOfTicks);
                nNumIncorrect++;
                ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, topicid, currentWordIndex, 3, 0);
            }

            // Highlights the correct row, shows the picked row at 0.75 with a red dot, and dims
            // the rest.
            for (int i=0;i<nNumRows;i++)
            {
                View vw;
                vw=rowLayouts.get(i);
                vw.setClickable(false);
                if (i==nCorrectRow)
                    vw.setBackgroundResource(R.drawable.multichoice_row_correct);
                else if (i==nRow)
                {
                    vw.setAlpha(0.75f);
                    ImageView imageView= rowCircleImageViews.get(i);
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.dot_red));
                }
                else
                    vw.setAlpha(0.3f);


            }
        }
        // Fades the new banner in over 150 ms.
        FrameLayout frameLayout=(FrameLayout)getView().findViewById(R.id.listeningFeedbackFrameLayout);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(150);
        wordExerciseFeedbackView.setAnimation(alphaAnimation);
        frameLayout.addView(wordExerciseFeedbackView);


        // Runs on any answer to the last word, including a reveal; revealed words are not counted
        // in nNumCorrect. Example: 3 of 5 correct reads "3 out of 5 correct". The totals go to the
        // done listener only if one was set.
        if (nNumWordForExercise==(nLearningListPointer+1))
        {
            if (exerciseDoneListener!=null)
            {
                nLearningListSize=ScoresDataClass.getInstance(null).GetLearningListSize(channelid, topicid);
                ContentValues contentValues=new ContentValues();
                contentValues.put("NumCorrect",new Integer(nNumCorrect));
                contentValues.put("NumIncorrect",new Integer(nNumIncorrect));
                contentValues.put("NumWordsLeftLearningList",new Integer(nNumWordsLeftLearningList));
                contentValues.put("NumWordAddedToLearningList",new Integer(nNumWordAddedToLearningList));
                contentValues.put("LearningListSize",new Integer(nLearningListSize));
                exerciseDoneListener.ExerciseDoneCallback(contentValues);
            }

            String str;
            str="<strong>EXERCISE COMPLETE</strong><br><strong>"+nNumCorrect+" out of "+nNumWordForExercise+" correct</strong>";
            str+="<br>";
            str+=nNumWordsLeftLearningList+" words graduated from the Learning List";
            str+="<br>";
            str+=nNumWordAddedToLearningList+" words added to the Learning List";

            toastFragment.ShowToastFixed(str );

        }

    }

    /**
     * The four entries map to the word, meaning, spelling and listening ticks. 1 shows a tick, -1
     * leaves it unchanged, and any other value hides it. For example, {-1,-1,-1,1} shows only the
     * listening tick.
     */
    private void SetProgressCircles(int nScores[])
    {
        if (nScores[0]!=-1)
        {
            ImageView imageView;
            imageView=(ImageView)getView().findViewById(R.id.listeningExWordTickImageView);
            if (nScores[0]==1)
                imageView.setVisibility(View.VISIBLE);
            else
                imageView.setVisibility(View.GONE);

        }
        if (nScores[1]!=-1)
        {
            ImageView imageView;
            imageView=(ImageView)getView().findViewById(R.id.listeningExMeaningTickImageView);
            if (nScores[1]==1)
                imageView.setVisibility(View.VISIBLE);
            else
                imageView.setVisibility(View.GONE);

        }
        if (nScores[2]!=-1)
        {
            ImageView imageView;
            imageView=(ImageView)getView().findViewById(R.id.listeningExSpellingTickImageView);
            if ((nScores[2]==1))
                imageView.setVisibility(View.VISIBLE);
            else
                imageView.setVisibility(View.GONE);

        }
        if (nScores[3]!=-1)
        {
            ImageView imageView;
            imageView=(ImageView)getView().findViewById(R.id.listeningExListeningTickImageView);
                if (nScores[3]==1)
                imageView.setVisibility(View.VISIBLE);
            else
                imageView.setVisibility(View.GONE);

        }



    }

    /**
     * MediaPlayer is fed the sound through a file, so the bytes are written to a new cache file
     * and the player is set to read from its descriptor. An IOException is printed and no sound
     * plays.
     */
    private void playMp3(byte[] mp3SoundByteArray) {

        try {
            // create temp file that will hold byte array
            // The previous sound's file is no longer played from, so it is deleted first.
            if (tempMp3!=null)
                tempMp3.delete();
            tempMp3 = File.createTempFile("declan", "mp3", getContext().getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();

            // resetting mediaplayer instance to evade problems
            mediaPlayer.reset();

            // pass the data source as a file descriptor
            FileInputStream fis = new FileInputStream(tempMp3);
            mediaPlayer.setDataSource(fis.getFD());
            // The descriptor may be closed once setDataSource returns, because the player keeps
            // its own reference.
            fis.close();

            mediaPlayer.prepare();
        } catch (IOException ex) {
            String s = ex.toString();
            ex.printStackTrace();
        }
    }

    /**
     * Each feedback sound uses a new short-lived player reading a raw resource, so it does not
     * interrupt the word player. On an IOException the sound is skipped.
     */
    private void PlayWave(boolean bCorrect)
    {
        int nDataSound;

        if (bCorrect)
            nDataSound=R.raw.correct;
        else
            nDataSound=R.raw.incorrect;

        AssetFileDescriptor afd =getContext().getResources().openRawResourceFd(nDataSound) ;
        FileDescriptor fd=afd.getFileDescriptor() ;
        MediaPlayer player = new MediaPlayer();

        int nVolume=50;
        // Maps 0 to 100 onto a logarithmic gain: 50 gives 1 - ln(50)/ln(100), about 0.15.
        final float volume = (float) (1 - (Math.log(100 - nVolume) / Math.log(100)));
        player.setVolume(volume, volume);


        try {
            player.setDataSource(fd,afd.getStartOffset(),afd.getLength());
            afd.close();
            // Each feedback player is released once its sound has finished.
            player.setOnCompletionListener(mp -> mp.release());
            player.setLooping(false); // Set looping
            player.prepare();

            player.start();
        } catch (IOException e) {
        }

    }

    /**
     * Must run before the fragment is discarded. After it mediaPlayer is null, so no further word
     * sound may be played.
     */
    public void Closing()
    {
        // Releases the player and stops the auto-progress timer
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer=null;
        if (tempMp3!=null)
            tempMp3.delete();

        if (autoProgressTimer!=null)
            autoProgressTimer.cancel();
    }

    public interface OnExerciseDoneListener {
        void ExerciseDoneCallback(ContentValues contentValues);
    }

    /**
     * The listener receives the totals as ContentValues when the last word is answered; with no
     * listener set, nothing is reported.
     */
    public  void  SetExerciseDonelistener(ExerciseWordFragment.OnExerciseDoneListener listener)
    {
        exerciseDoneListener=listener;
    }
}
