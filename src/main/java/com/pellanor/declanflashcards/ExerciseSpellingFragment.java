package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExerciseSpellingFragment extends Fragment {
    private String channelid;
    private String learnlanguage;
    private int nTopicIndex;
    private int nNumCorrect;
    private int nNumIncorrect;
    private int nNumWordsLeftLearningList;
    private int nNumWordAddedToLearningList;
    private int nNumWordsInTopic;
    private int nLearningListSize;
    private int nLearningListPointer = 0;
    private ToastFragment toastFragment;
    List<Integer> wordsIndexesForExerciseArray;
    ContentValues currentWordValues;
    int nNumWordForExercise;
    ContentValues channelValues;
    private OnExerciseDoneListener exerciseDoneListener;
    int nMode; // -1 = NONE, 0 = Instructions, 1 = KB Help;
    int nResourceId; // the instructions mode onViewCreated chose, shown again for each word
    String currentWord;
    ExerciseFeedbackViewSubclass wordExerciseFeedbackView = null;
    TextView wordWordOfTextView;
    Timer autoProgressTimer = null;

    public ExerciseSpellingFragment() {}

    public interface OnExerciseDoneListener {
        public void ExerciseDoneCallback(ContentValues values);
    }
    public void SetExerciseDonelistener(ExerciseWordFragment.OnExerciseDoneListener listener) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelid = getArguments().getString("channelid");
        learnlanguage = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid).getAsString("learnlanguage");
        nTopicIndex = getArguments().getInt("id");
        nNumCorrect = 0;
        nNumIncorrect = 0;
        nNumWordsLeftLearningList = 0;
        nNumWordAddedToLearningList = 0;
        nNumWordsInTopic = TopicsDataClass.getInstance(null).GetTopicForChannelAtID(channelid, nTopicIndex).getAsInteger("number");
        wordsIndexesForExerciseArray = ScoresDataClass.getInstance(null).GetWordIndexesForExercise(channelid, nTopicIndex, 2);
        nNumWordForExercise = wordsIndexesForExerciseArray.size();
        Collections.shuffle(wordsIndexesForExerciseArray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.fragment_exercise_spelling, container, false);
        return thisView;
    }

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
    public void onViewCreated (final View view, Bundle savedInstanceState) {
        channelValues = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);

        // Configure whether to show the INSTRUCTIONS or the KEYBOARD_HELP layout
        LinearLayout kbandInstrHelpLayout = view.findViewById(R.id.speallingExerciseHelpLayout);
        kbandInstrHelpLayout.setAlpha(0f);
        kbandInstrHelpLayout.setVisibility(View.GONE);
        if (channelValues.getAsString("spellingtype").equals("null")) {
            nMode = 0;
            nResourceId = 2;
            SetInstructionsFeedback(nResourceId, null);
        } else if (channelValues.getAsString("spellingtype").equals("holddown")) {
            nMode = 0;
            nResourceId = 0;
            SetInstructionsFeedback(nResourceId, null);
        } else if (channelValues.getAsString("spellingtype").equals("keyboard")) {
            // Check if the user has set up a keyboard
            String currentLang;
            LocaleList localList = LocaleList.getDefault();
            currentLang = localList.toLanguageTags();
            if (currentLang.contains(channelValues.getAsString("keyboard"))) {
                nMode = 0;
                nResourceId = 0;
                SetInstructionsFeedback(nResourceId, null);
            } else {

                // put instructions in the pop-up
                String instrText = "You need to install the #1 keyboard in order to be able to type the #1 words for this exercise.";
                instrText = instrText.replaceAll("#1", channelValues.getAsString("name"));
                TextView kbHelptextView = view.findViewById(R.id.spellingKBHelpText);
                kbHelptextView.setText(instrText);
                kbandInstrHelpLayout.setVisibility(View.VISIBLE);
                kbandInstrHelpLayout.animate().alpha(1f).setStartDelay(250);
            }
        }

        // TextView for the word label
        TextView textView = (TextView) view.findViewById(R.id.spellingspellingLabelTextView);
        textView.setText( "- Type the "+channelValues.getAsString("name")+" word -" );

        // Floating Label
        final EditText edittext = (EditText) view.findViewById(R.id.spellingEditText);
        // For Korean, use plain text input without suggestions
        if (learnlanguage.equals("korean")) {
            edittext.setRawInputType(InputType.TYPE_CLASS_TEXT);
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        ColorStateList grayColor = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorLightGray));
        edittext.setBackgroundTintList(grayColor);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout kbandInstrHelpLayout = view.findViewById(R.id.speallingExerciseHelpLayout);
                if (hasFocus) {
                    ColorStateList blueColor = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorSpellingBlue));
                    edittext.setBackgroundTintList(blueColor);
                    if (nMode == 0) kbandInstrHelpLayout.animate().alpha(0f);
                } else {
                    ColorStateList grayColor = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorLightGray));
                    edittext.setBackgroundTintList(grayColor);
                }
            }
        });
        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter pressed...hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(),0);

                    // Clear focus from edittext
                    edittext.clearFocus();

                    // Check if there are any characters entered.  If so, check the answer.
                    String currentString = edittext.getText().toString();
                    if (currentString.length() > 0) {
                        edittext.setFocusable(false);
                        CheckAnswer();
                    }
                    return true;
                }
                return false;
            }
        });

        //Hide keyboard if user touches outside edittext
        ConstraintLayout cLayout = (ConstraintLayout) view.findViewById(R.id.wordExerciseLayout);
        cLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clear focus from edittext
                edittext.clearFocus();
                //Hide KB
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(),0);
            }
        });


        // Get the LearningList Pointer text view
        wordWordOfTextView = (TextView)view.findViewById(R.id.spellingWordOfTextView);

        // Next exercise button
        Button btn_Next = (Button) view.findViewById(R.id.spellingNextButton);
        btn_Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Next();
            }
        });
        if (nNumWordForExercise < 2) {
            // With fewer than two words there is nothing to move on to, so disable Next
            btn_Next.setTextColor(Color.parseColor("#CCCCCC"));
            btn_Next.setEnabled(false);
        }

        // Show answer button
        Button btn_ShowAnswer = (Button) view.findViewById(R.id.spellingAnswerButton);
        btn_ShowAnswer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowAnswerButton();
            }
        });

        // Toast Fragment
        toastFragment = new ToastFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.spellingExerciseToastLayout, toastFragment);
        fragmentTransaction.commit();

        // Set the first word and meaning
        if (nNumWordForExercise > 0) SetExerciseWord();

        Button btn = (Button) view.findViewById(R.id.spellingKBHelpButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Hide KB
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(),0);
                ShowHelp();
            }
        });


        UserDataClass.getInstance().SetLastAction("exercise","spelling");

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void ShowAnswerButton() {
        View view = getView();

        // Disable Show Answer button
        Button btn_Answer = (Button) view.findViewById(R.id.spellingAnswerButton);
        btn_Answer.setTextColor(Color.parseColor("#CCCCCC"));
        btn_Answer.setEnabled(false);

        // Fill in the edittext field with the current word
        EditText editText = (EditText) view.findViewById(R.id.spellingEditText);
        editText.setText(currentWord);

        // Hide the Keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // Perform animation out of current view
        if (wordExerciseFeedbackView != null) {
            FrameLayout layout = (FrameLayout)getView().findViewById(R.id.spellingFeedbackFrameLayout) ;
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(150);
            wordExerciseFeedbackView.setAnimation(fadeOutAnimation);
            layout.removeView(wordExerciseFeedbackView);
        }

        // Initialize feedback view and perform animation
        wordExerciseFeedbackView = new ExerciseFeedbackViewSubclass(getContext());
        if (nLearningListPointer+1 < nNumWordForExercise) {
            wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"), "Tap 'Next' to progress...");
        } else {
            wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#ff9933"), "Exercise complete");
        }

        FrameLayout layout = (FrameLayout)getView().findViewById(R.id.spellingFeedbackFrameLayout) ;
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(150);
        wordExerciseFeedbackView.setAnimation(fadeInAnimation);
        layout.addView(wordExerciseFeedbackView);

        // Hide the instructions
        SetInstructionsFeedback(99, null);
    }

    private String TidyUpCurrentWord (String w) {
        String word = new String(w);

        // Drop trailing spaces, line feeds, returns and periods
        while (word.length() > 0) {
            char lastchar = word.charAt(word.length()-1);
            if (lastchar != ' ' && lastchar != 10 && lastchar != 13 && lastchar != '.')
                break;
            word = word.substring(0,word.length()-1);
        }

        // Trim white space from the ends
        word = word.trim();

        // convert to lower case
        word = word.toLowerCase();
        word = word.replace(new String(new char[] {'\u00A0'}), " ");
        word = word.replace("?", "");
        word = word.replace("", "");
        word = word.replace("!", "");
        word = word.replace("", "");
        word = word.replace("  ", " ");

        // Are we learning arabic?  If so, remove the vowels marks
        if (learnlanguage.equals("arabic")) {
            char strike;
            for (int nCharInt = 1611; nCharInt <= 1621; nCharInt++) {
                strike = (char)nCharInt;
                word = word.replace(String.valueOf(strike), "");

            }
        } else if (learnlanguage.equals("hebrew")) {
            char strike;
            for (int nCharInt = 1456; nCharInt <= 1476; nCharInt++) {
                strike = (char)nCharInt;
                word = word.replace(String.valueOf(strike), "");
            }
        }
        return word;
    }

    private void CheckAnswer ()  {
        int nWordIndex = wordsIndexesForExerciseArray.get(nLearningListPointer);

        // Get the text from the answer edit box
        EditText editText;
        editText = (EditText) getView().findViewById(R.id.spellingEditText);
        String typedAnswer = editText.getText().toString();

        // A fresh feedback view for each answer, replacing one left by Show Answer
        ((FrameLayout)getView().findViewById(R.id.spellingFeedbackFrameLayout)).removeView(wordExerciseFeedbackView);
        wordExerciseFeedbackView = new ExerciseFeedbackViewSubclass(getContext());

        // Ignore capitalisation
        typedAnswer = typedAnswer.toLowerCase();

        // Tidy up the typed answer the same way as the current word
        typedAnswer = TidyUpCurrentWord(typedAnswer);

        // For french normalise quotes to a plain single quote
        if (channelid.equals("french")) {
            typedAnswer = typedAnswer.replace(new String(new char[] {'\u2019'}), new String(new char[] {'\''}));
            typedAnswer = typedAnswer.replace(new String(new char[] {'\u2018'}), new String(new char[] {'\''}));
            typedAnswer = typedAnswer.replace(new String(new char[] {'\u02BC'}), new String(new char[] {'\''}));
        }

        if (typedAnswer.equals(currentWord) ) {
            // Answer was correct

            // Disable Show Answer button
            Button btn = (Button) getView().findViewById(R.id.spellingAnswerButton);
            btn.setTextColor(Color.parseColor("#CCCCCC"));
            btn.setEnabled(false);

            // Correct wave sound
            PlayWave(true);

            // Update UI progress circles: index 2 is this (third) exercise
            int[] newScoresArray = new int[] {-1,-1,1,-1};
            SetProgressCircles(newScoresArray);

            // Progress to the next question (if there are more)
            if (nLearningListPointer+1 < nNumWordForExercise) {

                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Progressing...");
                wordExerciseFeedbackView.StartAnimateBar();
                wordExerciseFeedbackView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        autoProgressTimer.cancel();
                        wordExerciseFeedbackView.Clicked("Tap 'Next' to progress...");
                    }
                });

                autoProgressTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Next();

                            }
                        });
                    }
                };
                autoProgressTimer.schedule(task, 2000);
            } else {
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#00cc00"), "Correct! Exercise complete");
            }

            // Update exercise stats
            nNumCorrect++;

            // Record the word as having been learned
            ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, nTopicIndex, nWordIndex, 2, 1);
        } else {
            // Answer was incorrect

            // Get the incorrect wave sound
            PlayWave(false);

            nMode = -1;
            // Is this a word needing a help for an accent we don't have on the keyboard?
            String helpmessage = accentedHelp(typedAnswer, currentWord);
            if (helpmessage != null) {
                nMode = 1;
                SetInstructionsFeedback(1, helpmessage);
            } else {
                SetInstructionsFeedback(99, null);
            }

            // Put up summary feedback
            if (nLearningListPointer+1 < nNumWordForExercise) {
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"), "Incorrect. Tap 'Next'...");
            } else {
                wordExerciseFeedbackView.SetExerciseFeedbackView(Color.parseColor("#dd0000"), "Incorrect. Exercise Complete.");
            }

            // Update UI progress circles: a wrong answer hides all four ticks
            int[] newScoresArray = new int[] {0,0,0,0};
            SetProgressCircles(newScoresArray);

            // Update exercise stats
            nNumIncorrect++;

            // Record the word as having been not learned
            ScoresDataClass.getInstance(null).SetScoreWordIndexesForExercise(channelid, nTopicIndex, nWordIndex, 2, 0);
        }

        // Perform animation on feedback view
        FrameLayout layout = (FrameLayout)getView().findViewById(R.id.spellingFeedbackFrameLayout) ;
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(150);
        wordExerciseFeedbackView.setAnimation(fadeInAnimation);
        layout.addView(wordExerciseFeedbackView);

        // Audit the learning list
        ContentValues valueAudit = ScoresDataClass.getInstance(null).AuditLearningListForChanneAndTopicID(channelid, nTopicIndex);
        nNumWordsLeftLearningList = nNumWordsLeftLearningList + valueAudit.getAsInteger("NumMovedOffLearningList");
        nNumWordAddedToLearningList = nNumWordAddedToLearningList + valueAudit.getAsInteger("NumAddedToLearningList");

        // Is the exercise finished?
        if (nNumWordForExercise == nLearningListPointer+1) {
            // Send stats via listener
            if (exerciseDoneListener != null) {
                nLearningListSize = ScoresDataClass.getInstance(null).GetLearningListSize(channelid, nTopicIndex);
                ContentValues values = new ContentValues();
                values.put("NumCorrect", new Integer(nNumCorrect));
                values.put("NumIncorrect", new Integer(nNumIncorrect));
                values.put("NumWordsLeftLearningList", new Integer(nNumWordsLeftLearningList));
                values.put("NumWordAddedToLearningList", new Integer(nNumWordAddedToLearningList));
                values.put("LearningListSize", new Integer(nLearningListSize));
                exerciseDoneListener.ExerciseDoneCallback(values);
            }

            // Put up stats Toast
            String strToast = "<strong>EXERCISE COMPLETE</strong><br><strong>"+nNumCorrect+" out of "+nNumWordForExercise+" correct</strong><br>";
            strToast = strToast+nNumWordsLeftLearningList+" words graduated from the Learning List"+"<br>";
            strToast = strToast+nNumWordAddedToLearningList+" words added to the Learning List";
            toastFragment.ShowToastFixed(strToast);
        }
    }

    /*
     * This method sets the instructions or KeyBoard Help message
     * @param nMode: 0 = newword instructions, 1= new KB help, 2 from include help, 99 NO Instruction popup
     */
    private void SetInstructionsFeedback(int nMode, String helpMessage) {
        LinearLayout newWordInstructionLayout = (LinearLayout) getView().findViewById(R.id.speallingExerciseHelpLayout);
        TextView textInstructionTextView = (TextView) getView().findViewById(R.id.spellingKBHelpText);
        Button button = (Button) getView().findViewById(R.id.spellingKBHelpButton);

        if (nMode == 0) {
            // This is the NewWord Instruction Mode

            // Set the instruction message
            String instrText = null;
            if (channelValues.getAsString("spellingtype").equals("holddown")) {
                instrText = "Tap the text field above to begin entering the #1 word that corresponds to the meaning above. To enter letters with accents (like #2) just press and hold down the #3 key. Likewise for other letters with accents.";
                instrText = instrText.replace("#1", channelValues.getAsString("name"));
                instrText = instrText.replace("#2", channelValues.getAsString("example_letters"));
                instrText = instrText.replace("#3", channelValues.getAsString("holddown_letters"));
            } else if (channelValues.getAsString("spellingtype").equals("keyboard")) {
                instrText = "Spell out the word in " + channelValues.getAsString("name")
                        + " that matches the meaning above. Tap the globe on the keyboard to switch between languages.";
            }

            // Set the background drawable image
            newWordInstructionLayout.setBackgroundResource(R.drawable.spelling_instr_back);

            // put instructions in the TextView
            textInstructionTextView.setText(instrText);
            textInstructionTextView.setTypeface(null, Typeface.NORMAL);

            // Hide the Help Button
            button.setVisibility(View.GONE);

            // Show the layout
            newWordInstructionLayout.setVisibility(View.VISIBLE);
            newWordInstructionLayout.animate().alpha(1f).setStartDelay(50);
        } else if (nMode == 1) {
            // This is the KB Help Mode
            // Set the background drawable image
            newWordInstructionLayout.setBackgroundResource(R.drawable.spelling_kb_help_back);
            textInstructionTextView.setText(helpMessage);
            textInstructionTextView.setTypeface(null, Typeface.BOLD);

            // Hide the Help Button
            button.setVisibility(View.GONE);

            // Show the layout
            newWordInstructionLayout.setVisibility(View.VISIBLE);
            newWordInstructionLayout.animate().alpha(1f).setStartDelay(50);
        } else if (nMode == 2) {
            // Plain instructions naming the learned language

            // Set the instruction message
            String instrText2 = null;
            String languageText = channelValues.getAsString("learnlanguage");
            languageText = languageText.substring(0, 1).toUpperCase() + languageText.substring(1).toLowerCase();
            instrText2 = "Type the #1 word that matches the meaning.";
            instrText2 = instrText2.replace("#1", languageText);

            // Set the background drawable image
            newWordInstructionLayout.setBackgroundResource(R.drawable.spelling_instr_back);

            // put instructions in the TextView
            textInstructionTextView.setText(instrText2);
            textInstructionTextView.setTypeface(null, Typeface.NORMAL);

            // Hide the Help Button
            button.setVisibility(View.GONE);

            // Show the layout
            newWordInstructionLayout.setVisibility(View.VISIBLE);
            newWordInstructionLayout.animate().alpha(1f).setStartDelay(50);

        } else if (nMode == 99) {
            // This is a no instruction mode
            newWordInstructionLayout.animate().alpha(0f);
        }
    }

    private void Next() {
        View view = getView();

        // If Auto Progress timer is live, turn it off first
        if (autoProgressTimer != null) autoProgressTimer.cancel();


        if ((nLearningListPointer)+1 < nNumWordForExercise) {
            nLearningListPointer = nLearningListPointer + 1;
            SetExerciseWord();
            nMode = 0;
            SetInstructionsFeedback(nResourceId, null);
        } else {
            return; // Done on the answered last word: Show Answer stays off
        }
        if ((nLearningListPointer)+1 == nNumWordForExercise) {
            Button btn = (Button) getView().findViewById(R.id.spellingNextButton);
            btn.setText("Done");
            btn.setTextColor(Color.parseColor("#CCCCCC"));
        }

        // Reactivate the Show Answer button
        Button btn = (Button) view.findViewById(R.id.spellingAnswerButton);
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorYaarnBlue));
        btn.setEnabled(true);
    }

    private void SetExerciseWord() {
        View view = getView();

        if (wordExerciseFeedbackView != null) {
            // Perform animation out of current view
            FrameLayout layout = (FrameLayout)view.findViewById(R.id.spellingFeedbackFrameLayout) ;
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(150);
            wordExerciseFeedbackView.setAnimation(fadeOutAnimation);
            layout.removeView(wordExerciseFeedbackView);
        }


        // Set the LearningList position
        wordWordOfTextView.setText("- Word "+(nLearningListPointer+1)+" of "+nNumWordForExercise+" -");

        // First get the wordfile entry
        int nWordIndex = wordsIndexesForExerciseArray.get(nLearningListPointer);

        currentWordValues = WordFileXWFClass.getInstance(null).GetWordForChannelForTopicIndexForIndex(channelid, nTopicIndex, nWordIndex);

        currentWord = currentWordValues.getAsString("word");

        // Tidy up the word for comparison with the typed answer
        currentWord = TidyUpCurrentWord(currentWord);

        // Show word's meaning
        String wordMeaning = currentWordValues.getAsString("meaning");

        // Clean up the meaning text
        wordMeaning = wordMeaning.replace("", "");
        wordMeaning = wordMeaning.replace("", "");
        wordMeaning = wordMeaning.replace("", "");
        wordMeaning = wordMeaning.replace("", "");
        wordMeaning = wordMeaning.replace("", "");
        wordMeaning = wordMeaning.replace("", "");

        TextView textView = (TextView) view.findViewById(R.id.spellingWordTextView);
        textView.setText(wordMeaning);

        // focus the word entry box
        EditText editText = (EditText) view.findViewById(R.id.spellingEditText);
        editText.setText("");
        editText.setFocusableInTouchMode(true);

        // Set the exercise progress circles
        int[] wordScores = ScoresDataClass.getInstance(null).GetScoresForWord(channelid, nTopicIndex, nWordIndex);
        SetProgressCircles(wordScores);

    }

    /**
     * Method to set the progress circles
     * int[] wordScores = [Type,Meaning,Spelling,Listening]  value = -1, 0, 1
     */
    private void SetProgressCircles(int[] wordScores) {

        // Is it -1 no score, 0 zero score, 1, 1 score
        if (wordScores[0] != -1) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.spellingExWordTickImageView);
            int nScore = wordScores[0];
            if (nScore == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        if (wordScores[1] != -1) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.spellingExMeaningTickImageView);
            int nScore = wordScores[1];
            if (nScore == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        if (wordScores[2] != -1) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.spellingExSpellingTickImageView);
            int nScore = wordScores[2];
            if (nScore == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        if (wordScores[3] != -1) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.spellingExListeningTickImageView);
            int nScore = wordScores[3];
            if (nScore == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

    }

    private void PlayWave(boolean bTrueWave) {
        // create a MediaPlayer object and set the raw resource as the data source
        int nWaveInt;
        if (bTrueWave != true) {
            nWaveInt = R.raw.incorrect;  // False wave
        } else {
            nWaveInt = R.raw.correct;  // Correct wave
        }

        // Open Wave file
        AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(nWaveInt);
        FileDescriptor fd = afd.getFileDescriptor();
        MediaPlayer waveMP = new MediaPlayer();

        // Set the volume of the wave
        int maxVolume = 100;
        int currVolume = 50;
        final float log1=(float)(Math.log(maxVolume-currVolume)/Math.log(maxVolume));
        waveMP.setVolume(1-log1,1-log1);
        waveMP.setOnCompletionListener(mp -> mp.release());

        // Prepare and fire off the media player
        try {
            waveMP.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            afd.close();
            waveMP.setLooping(false);
            waveMP.prepare();
            waveMP.start();
        } catch (IOException e) {
        }
    }

    public void ShowHelp() {
        String channelname = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid).getAsString("name");

        // Add fragment
        HelpFragment newFragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString("language", channelname);
        args.putInt("titleImageID", R.drawable.question_forhelp);
        args.putString("titleText", "Keyboard for "+channelname);
        args.putString("htmlFile", ""+channelname+".html");
        newFragment.setArguments(args);
        FragmentTransaction fragmentTransaction2 = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction2.setCustomAnimations(R.anim.fade_in, 0);
        fragmentTransaction2.add(R.id.mainframeLayout, newFragment);
        fragmentTransaction2.commit();

    }

    /**
     * This method should be called should a user be in the middle of an exercise
     * and they decide to exit out of the exercise prematurely
     */
    public void Closing() {

        if (autoProgressTimer != null) autoProgressTimer.cancel();

        // Hide the Keyboard
        EditText editText = (EditText) getView().findViewById(R.id.spellingEditText);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private char isLetterAccented(char letter) {
        char accenteds[] = {'a', 'c', 'e', 'i', 'l', 'n', 'o', 's', 'u', 'y', 'z'};
        char[][] bigString = {{'à', 'á', 'â', 'ã', 'ä', 'å', 'æ', 'ā'}, {'ç', 'ć', 'č'}, {'è', 'é', 'ê', 'ë', 'ē', 'ė', 'ę'},
                {'ì', 'í', 'î', 'ï', 'ī', 'į'}, {'ł'}, {'ñ', 'ń'}, {'ò', 'ó', 'ô', 'õ', 'ö', 'ø', 'œ', 'ō'},
                {'ß', 'ś', 'š'}, {'ù', 'ú', 'û', 'ü', 'ū'}, {'ÿ'}, {'ž', 'ź', 'ż'}};

        for (int i=0; i< 11; i++) {
            char[] b = bigString[i];
            for (int j=0; j<b.length; j++) {
                if (letter == b[j]) return accenteds[i];
            }
        }
        return 0;
    }

    private String accentedHelp(String wordTyped, String wordCorrect) {

        // Validate that the strings are different by the same number of characters
        if (wordTyped.length() != wordCorrect.length()) return null;  // strings have different numbers of characters / words

        // Step through both strings comparing them, looking for the different character
        int differentCharacterPosition = -1;
        for (int i=0; i<wordTyped.length() && i<wordCorrect.length(); i++) {
            if (wordTyped.charAt(i) != wordCorrect.charAt(i)) {
                differentCharacterPosition = i;
                break;
            }
        }
        if (differentCharacterPosition == -1) return null;  // Both words identical

        // Is the different character in the correct word an accented one?
        // If so, which accented one?
        char correctChar = wordCorrect.charAt(differentCharacterPosition);
        char typedChar = wordTyped.charAt(differentCharacterPosition);
        char accented = isLetterAccented(correctChar);
        char potentialAccented = isLetterAccented(typedChar);
        if (accented != 0 && potentialAccented == 0) {
            // user needed an accented character, not sure if they might have tried to use a NON-accented alternative by mistake.
            // Construct the return string
            String helpMessage = "You needed an accented letter (%c). To type accented letters, " +
                    "tap and HOLD the corresponding letter (%c) and then select the accented letter.";
            helpMessage = String.format(helpMessage, correctChar, accented);
            return helpMessage;
        } else {
            return null;
        }
    }


}
