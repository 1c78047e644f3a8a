/*
 * Runs a panel where the user types a channel code, checks it locally, asks the server for that
 * channel's details, downloads and resizes the channel logo, shows the details, and installs the
 * channel on request. Control goes from the submit button or Enter key to SubmitCode, then
 * IsValidDeclanCode, then FetchChannelIDForCode, then DownloadChannelLogo, whose completion shows
 * the details layout. The fields code, channelid, channelDetailsStr and paymentMode are written
 * during that chain and read later by the install button, so install only makes sense after a
 * fetch has succeeded. Closing by tapping above the panel, flinging it or installing goes through
 * AnimateClose, which removes the fragment when its fade ends.
 */
package com.pellanor.declanflashcards;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class AddChannelFragment extends Fragment {
    /**
     * Called with no null check when a channel is installed, so it must be set through
     * SetInstallAddChannelListener before the install button can succeed.
     */
    private InstallAddChannelListener installAddChannelListener;
    public interface InstallAddChannelListener
    {
        /**
         * Receives the channel details string taken from the part of the server reply after
         * "@@@@", the same string passed to AddChannel.
         */
        void InstallAddChannelCallback(String channelDetails);
    }
    public void SetInstallAddChannelListener(InstallAddChannelListener installAddChannelListener)
    {
        this.installAddChannelListener = installAddChannelListener;
    }
    private GestureDetectorCompat mDetector;
    /**
     * Read from field 9 of the channel details; a value of 1 lets the install go ahead whatever
     * the user's subscription status is.
     */
    private int paymentMode;
    /**
     * The text last submitted with at least three characters; marked as used once the channel
     * installs.
     */
    private String code;
    private String channelid;
    /**
     * The '|#|'-separated details of the fetched channel, kept so the download callback and the
     * install button can read its fields.
     */
    private String channelDetailsStr;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onViewCreated attaches the touch listener that feeds
        // it.
        mDetector = new GestureDetectorCompat(getContext(),new MyGestureListener());
    }

    /**
     * Any fling on the content layout closes the panel; direction and velocity are not checked.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            AnimateClose(getView());

            return true;
        }
    }

    public AddChannelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_addchannel, container, false);
    }

    /**
     * Treats the last character as a check character computed from the first two. Example: "ka3k":
     * 'k' minus 'a' is 10, 10 % 26 is 10, plus 97 gives 'k', which matches the last character, so
     * the code is valid. Because of the % 26 the expected character is always 'a' to 'z'. Needs at
     * least two characters; SubmitCode only calls it with three or more.
     */
    private boolean IsValidDeclanCode(String scode)
    {
        char[] carr = scode.toCharArray();
        //get distance between first and second letter in the code. Remainder is used as a check digit to check for valid codes
        int diff = (carr[0] - carr[1]);
        diff = (Math.abs(diff) % 26) + 97;
        char lastchar = (char) diff;
        char thislastchar = carr[scode.length() - 1];
        if (lastchar == thislastchar ) return true; else return false;
    }

    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final View addchannelTopView = view.findViewById(R.id.addchannelTopView);
        addchannelTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap during the 250 ms close animation cannot start
                // another close.
                addchannelTopView.setEnabled(false);
                AnimateClose(view);
            }
        });
        TextView addChannelInstrTextView = view.findViewById(R.id.addChannelInstrTextView);
        // The line break splits the text into two paragraphs, which SetTextWithPara spaces apart.
        String html = "Use Declan Channels to learn vocabulary lists from your classes at school or university, or your language text book.\nType in your Channel Code provided by your teacher, school, university, or book publisher and tap the 'Submit Channel Code' button.";
        SetTextWithPara(addChannelInstrTextView,html);

        final LinearLayout addChannelFeedbackLayout = view.findViewById(R.id.addChannelFeedbackLayout);
        // The feedback and details layouts start hidden, so only the code entry is shown when the
        // panel opens.
        addChannelFeedbackLayout.setVisibility(View.GONE);

        LinearLayout addChannelDetailsLayout = view.findViewById(R.id.addChannelDetailsLayout);
        addChannelDetailsLayout.setVisibility(View.GONE);

        Button addChannelSubmitButton = view.findViewById(R.id.addChannelSubmitButton);
        addChannelSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitCode();
            }
        });
        final EditText addChannelEditText = getView().findViewById(R.id.addChannelEditText);
        addChannelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    // Selecting everything lets new typing replace an earlier code; the black
                    // colour undoes the grey that SubmitCode sets.
                    addChannelEditText.selectAll();
                    addChannelEditText.setTextColor(Color.parseColor("#000000"));
                    LinearLayout addChannelFeedbackLayout = getView().findViewById(R.id.addChannelFeedbackLayout);
                    MiscClass.getInstance().AnimateViewVisibleGone(false,addChannelFeedbackLayout);
                }
            }
        });
        addChannelEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Consuming the Enter key-down submits the code and keeps the key from
                    // reaching the field; other keys return false and are handled as usual.
                    SubmitCode();
                    return true;
                }
                return false;
            }
        });
        addChannelEditText.addTextChangedListener(new TextWatcher()     {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //called when char added or deleted
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //called before char added or deleted
            }
            public void afterTextChanged(Editable s) {
                // Only reacts when the last character is '.', then changes every '.' to '-'; e.g.
                // typing "ab." gives "ab-". The replace calls this method again, but the text then
                // ends with '-', so it does not loop.
                if (s.length() > 0 && s.toString().charAt(s.length() - 1) == '.')
                {
                    //insert a '-' instead if a user has entered a '.'
                    if (s.toString().contains("."))
                    {
                        String repstr = s.toString().replace(".", "-");
                        SpannableStringBuilder str = new SpannableStringBuilder(repstr);
                        s.replace(0, s.length(), str);
                    }
                }
            }
        });
        addChannelEditText.setFilters(new InputFilter[] {new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Insertions are checked character by character; deletions have end equal to start
                // and always pass.
                if (end > start) {
                    char[] acceptedChars = new char[] {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
                            'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
                            '4', '5', '6', '7', '8', '9', '-', '.'};
                    for (int index = start; index < end; index++) {
                        if (!new String(acceptedChars).contains(String.valueOf(source.charAt(index)))) {
                            // One unaccepted character drops the whole insertion, so pasting "aB1"
                            // inserts nothing; upper case is rejected, not lowered.
                            return "";
                        }
                    }
                }
                // Returning null keeps the inserted text unchanged.
                return null;
            }
        }}
        );
        addChannelEditText.setText("");

        LinearLayout addChannelMainLayout = view.findViewById(R.id.addchannelMainLayout);
        // The opening animation fades the main layout in over 250 ms while the content grows from
        // 1% of its height, pivoting on its bottom edge; AnimateClose plays the reverse.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(250);
        addChannelMainLayout.startAnimation(alphaAnimation);

        LinearLayout addChannelContentLayout = view.findViewById(R.id.addchannelContentLayout);
        Animation imgAnimation = new ScaleAnimation(1,1,0.01f,1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        imgAnimation.setDuration(250);
        addChannelContentLayout.startAnimation(imgAnimation);

        addChannelContentLayout.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                mDetector.onTouchEvent(event);
                // Returning true claims each touch from ACTION_DOWN on, so the detector receives
                // the whole gesture and can see a fling.
                return true;
            }
        });

        Button addChannelInstallButton = view.findViewById(R.id.addChannelDetailsInstallButton);
        addChannelInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelDataClass channelDataClassInstance = ChannelDataClass.getInstance(null);

                // Uses channelid from the most recent successful fetch.
                if (channelDataClassInstance.GetChannelForChannelID(channelid) == null)   //channel is not already installed
                {
                    // When neither condition holds nothing happens and the panel stays open.
                    if (UserDataClass.getInstance().GetChannelSubStatus("addchannel") == 1 || paymentMode == 1)
                    {
                        // The channel is added and its code marked used before the listener is
                        // told, and only then does the panel close.
                        ChannelDataClass.getInstance(null).AddChannel(channelDetailsStr);
                        ChannelDataClass.getInstance(null).SetCodeUsed(code);
                        installAddChannelListener.InstallAddChannelCallback(channelDetailsStr);
                        AnimateClose(getView());
                    }
                }
                else //channel is already installed, show alert
                {
                    // Shows an alert with one OK button on top of mainframeLayout with a fade-in;
                    // this panel stays open behind it.
                    YSAlertFragment channelAlert = new YSAlertFragment();
                    Bundle b = new Bundle();
                    b.putString("mainText", "This channel is already installed");
                    b.putString("buttonLeftText", "OK");
                    channelAlert.setArguments(b);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, 0);
                    transaction.add(R.id.mainframeLayout, channelAlert);
                    transaction.commit();
                }
            }
        });

        Button addChannelDismissButton = view.findViewById(R. id.addChannelDetailsDismissButton);
        addChannelDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing returns the panel to its state before submitting: details hidden,
                // submit button and field enabled again, field cleared and code entry shown.
                LinearLayout addChannelDetailsLayout = view.findViewById(R.id.addChannelDetailsLayout);
                MiscClass.getInstance().AnimateViewVisibleGone(false,addChannelDetailsLayout);

                Button addChannelSubmitButton = getView().findViewById(R.id.addChannelSubmitButton);
                addChannelSubmitButton.setEnabled(true);
                addChannelSubmitButton.setTextColor(getResources().getColor(R.color.colorYaarnBlue));

                EditText editText = getView().findViewById(R.id.addChannelEditText);
                editText.setText("");
                editText.setEnabled(true);
                editText.setTextColor(getResources().getColor(R.color.colorYaarnBlue));

                LinearLayout addChannelEnterCodeLayout = view.findViewById(R.id.addChannelEnterCodeLayout);
                MiscClass.getInstance().AnimateViewVisibleGone(true,addChannelEnterCodeLayout);
            }
        });
    }

    /**
     * Codes of three or more characters lock the field and are checked; one or two characters only
     * show "Invalid code" and leave the field editable; an empty field does nothing. The keyboard
     * is hidden in both non-empty cases.
     */
    private void SubmitCode()
    {
        EditText addChannelEditText = getView().findViewById(R.id.addChannelEditText);
        code = addChannelEditText.getText().toString();
        if (code.length() > 2) {
            addChannelEditText.clearFocus();
            addChannelEditText.setEnabled(false);
            // The grey text marks the field as locked until ResetCodeEditTextAndSubmitButton or
            // the dismiss button enables it again.
            addChannelEditText.setTextColor(getResources().getColor(R.color.colorYaarnBlueGray));

             if (IsValidDeclanCode(code) || code.equals("abc123")) {
                FetchChannelIDForCode(code);
            } else {
                // Unlocks the field and button again so the user can correct the code.
                ResetCodeEditTextAndSubmitButton(2, "Invalid code");
            }
            ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addChannelEditText.getWindowToken(), 0);
        }
        else {
            if (code.length() > 0) {
                addChannelEditText.clearFocus();
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addChannelEditText.getWindowToken(), 0);
                SetFeedBack(2, "Invalid code");
            }
        }
    }

    /**
     * Puts a '\0' after each line break and enlarges just that character to 1.4 times, making the
     * empty line between paragraphs taller. Example: "A\nB" becomes "A\n\0B" and the span covers
     * index 2, the '\0'.
     */
    private void SetTextWithPara(TextView textView, String html)
    {
        html = html.replaceAll("\n", "\n\0");
        Spannable spannable = new SpannableString(html);
        // enlarge the character inserted after each line break to space out paragraphs:
        for (int i = 0; i < (html.length()-1); i++)
        {
            if (html.charAt(i) == '\n') {
                spannable.setSpan(new RelativeSizeSpan(1.4f), i + 1, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Hides the keyboard, shrinks the content toward its bottom edge and fades the main layout,
     * both over 250 ms; the fragment is removed only when the fade ends.
     */
    private void AnimateClose(View v)
    {
        final EditText addChannelEditText = getView().findViewById(R.id.addChannelEditText);
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addChannelEditText.getWindowToken(), 0);

        LinearLayout addChannelContentLayout = v.findViewById(R.id.addchannelContentLayout);
        Animation imgAnimation = new ScaleAnimation(1,1,1f,0.01f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        imgAnimation.setDuration(250);
        addChannelContentLayout.startAnimation(imgAnimation);

        LinearLayout addChannelMainLayout = v.findViewById(R.id.addchannelMainLayout);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(250);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The app may have gone to the background, or the panel away, during the animation.
                if (getActivity() == null) return;
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(AddChannelFragment.this);
                // commitAllowingStateLoss is used because commit throws if the activity has
                // already saved its state, as it may have during the animation.
                transaction.commitAllowingStateLoss();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        addChannelMainLayout.startAnimation(alphaAnimation);
    }

    /**
     * Looks up a static int field named resName in class c by reflection, e.g.
     * getResId("addChannelEditText", R.id.class). Any failure, such as a missing or non-int field,
     * prints the stack trace and gives -1. For a static field getInt ignores the object it is
     * passed.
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

    /**
     * Modes other than 0, 1 and 2 only change the text; a null feedback keeps whatever text is
     * already shown.
     */
    private void SetFeedBack(int imgid, String feedback)
    {
        //status 0 = close feedback section, 1 = progress, 2 = image
        if (feedback != null) {
            TextView tv = getView().findViewById(R.id.addChannelFeedbackTextView);
            tv.setText(feedback);
        }

        LinearLayout feedbackLayout = getView().findViewById(R.id.addChannelFeedbackLayout);
        ProgressBar feedbackProgress = getView().findViewById(R.id.addChannelFeedbackProgress);
        ImageView feedbackImageView = getView().findViewById(R.id.addChannelFeedbackImageView);
        if (imgid == 0)
            MiscClass.getInstance().AnimateViewVisibleGone(false,feedbackLayout);
        else {
            if (imgid == 1) {
                MiscClass.getInstance().AnimateViewVisibleGone(true,feedbackProgress);
                MiscClass.getInstance().AnimateViewVisibleGone(false,feedbackImageView);
                // The spinner mode and the image mode each use their own background drawable.
                feedbackLayout.setBackgroundResource(R.drawable.help_cardview_back);
                MiscClass.getInstance().AnimateViewVisibleGone(true,feedbackLayout);
            } else {
                if (imgid == 2) {
                    MiscClass.getInstance().AnimateViewVisibleGone(false,feedbackProgress);
                    MiscClass.getInstance().AnimateViewVisibleGone(true,feedbackImageView);
                    feedbackLayout.setBackgroundResource(R.drawable.spelling_kb_help_back);
                    MiscClass.getInstance().AnimateViewVisibleGone(true,feedbackLayout);
                }
            }
        }
    }

    /**
     * Locks the submit button, shows the spinner and posts the user id, device id and code to the
     * fetchChannelDetails endpoint. The reply is matched against the three error words in order;
     * anything else is read as channel details.
     */
    public void FetchChannelIDForCode(String code)
    {
        Button addChannelSubmitButton = getView().findViewById(R.id.addChannelSubmitButton);
        addChannelSubmitButton.setEnabled(false);
        addChannelSubmitButton.setTextColor(Color.parseColor("#cccccc"));

        SetFeedBack(1,"Validating code...");

        String posturl = _GlobalVariables.getInstance().returnAppURL() + "fetchChannelDetails.php";
        String postdata = "userid=" + UserDataClass.getInstance().GetPrefString("cp_userid") + "&udid=" + UserDataClass.getInstance().GetPrefString("cp_udid") + "&code=" + code;
        ServerCallPHPClass scphpc = new ServerCallPHPClass();
        scphpc.setServerTaskListener(new ServerCallPHPClass.OnServerTaskListener() {
            @Override
            public void serverResponse(String result) {
                // The panel may have been closed while the request was in flight.
                if (getView() == null) return;
                // A failed request gives null.
                if (result == null) {
                    ResetCodeEditTextAndSubmitButton(2, "Could not reach the server.");
                    return;
                }
                String[] s = result.split("-");
                // contains matches the word anywhere in the reply, so these checks come before the
                // details are parsed.
                if (result.contains("code_not_found")) {
                    ResetCodeEditTextAndSubmitButton(2, "Invalid code");
                } else {
                    if (result.contains("code_expired")) {
                        ResetCodeEditTextAndSubmitButton(2, "This code has expired.");
                    } else {
                        if (result.contains("code_consumed")) {
                            ResetCodeEditTextAndSubmitButton(2, "This code has already been used.");
                        } else {
                            // The reply must contain "@@@@" and at least ten '|#|' fields here.
                            // Example: "ok@@@@42|#|Title|#|Details|#|Owner|#|...|#|1" gives
                            // channelid "42" and paymentMode 1.
                            String[] channelDetailsStrArray = result.split("@@@@");
                            channelDetailsStr = channelDetailsStrArray[1];
                            // The pipes are escaped because split takes a regular expression,
                            // where '|' means alternation.
                            String[] oneChannelDetailsArray = channelDetailsStr.split("\\|#\\|");
                            channelid = oneChannelDetailsArray[0];
                            paymentMode = Integer.parseInt(oneChannelDetailsArray[9]);
                            TextView addChannelFeedbackTextView = getView().findViewById(R.id.addChannelFeedbackTextView);
                            // Only the text changes; the spinner keeps running during the logo
                            // download.
                            MiscClass.getInstance().AnimateTextViewChange(getContext(),addChannelFeedbackTextView,"Downloading channel details...");
                            DownloadChannelLogo(channelid);
                        }
                    }
                }
            }
        });
        scphpc.execute(new String[]{posturl, postdata});

    }

    /**
     * Puts the work on the UI thread, shows the feedback and unlocks the submit button and field,
     * but keeps the typed text so the user can edit it. The field's grey text stays until it gains
     * focus again.
     */
    private void ResetCodeEditTextAndSubmitButton(int imgid, String feedback)
    {
        // Also called from a download's background thread; the panel may be closed by then.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                SetFeedBack(imgid,feedback);
                Button addChannelSubmitButton = getView().findViewById(R.id.addChannelSubmitButton);
                addChannelSubmitButton.setEnabled(true);
                addChannelSubmitButton.setTextColor(getResources().getColor(R.color.colorYaarnBlue));
                EditText addChannelEditText = getView().findViewById(R.id.addChannelEditText);
                addChannelEditText.setEnabled(true);
            }
        });
    }

    private void DownloadChannelLogo(String channelid)
    {
        // The file name and the channel id go to the downloader together with the URL.
        final String channelImageFileName = channelid + ".png";
        String path = "https://www.channels-app.example/channels/" + channelid;
        ServerDownloadFileClass sdfc = new ServerDownloadFileClass(getActivity().getBaseContext());
        sdfc.setServerTaskListener(new ServerDownloadFileClass.OnServerTaskListener() {
            @Override
            public void downloadComplete(String result) {
                if (getView() == null) return;
                // Reads the logo from filesDir/<channelid>/<channelid>.png, the place this
                // callback expects the download to have written it.
                String channelImagePath = getContext().getFilesDir().getAbsolutePath() + File.separator + channelid + File.separator + channelImageFileName;
                // Resizing comes first so the decode below loads the 156 by 156 version.
                ResizeLogo(channelImagePath);
                LinearLayout ll = getView().findViewById(R.id.addChannelEnterCodeLayout);
                MiscClass.getInstance().AnimateViewVisibleGone(false, ll);
                ll = getView().findViewById(R.id.addChannelFeedbackLayout);
                MiscClass.getInstance().AnimateViewVisibleGone(false, ll);

                // Fields 1, 3 and 2 hold the title, owner and description.
                String[] oneChannelDetailsArray = channelDetailsStr.split("\\|#\\|");
                TextView addChannelDetailsTitleTextView = getView().findViewById(R.id.addChannelDetailsTitleTextView);
                addChannelDetailsTitleTextView.setText(oneChannelDetailsArray[1]);
                TextView addChannelDetailsOwnerTextView = getView().findViewById(R.id.addChannelDetailsOwnerTextView);
                addChannelDetailsOwnerTextView.setText(oneChannelDetailsArray[3]);
                TextView addChannelDetailsDetailsTextView = getView().findViewById(R.id.addChannelDetailsDetailsTextView);
                addChannelDetailsDetailsTextView.setText(oneChannelDetailsArray[2]);

                Bitmap myBitmap = BitmapFactory.decodeFile(channelImagePath);
                ImageView addChannelDetailsImageView = getView().findViewById(R.id.addChannelDetailsImageView);
                addChannelDetailsImageView.setImageBitmap(myBitmap);

                ll = getView().findViewById(R.id.addChannelDetailsLayout);
                // The details layout with its install and dismiss buttons is shown only after the
                // logo has been handled.
                MiscClass.getInstance().AnimateViewVisibleGone(true, ll);
            }

            @Override
            public void downloadProgress(int result) {

            }

            @Override
            public void error(String result) {
                // Returns the panel to code entry with a message, through the UI thread.
                ResetCodeEditTextAndSubmitButton(2, "Could not download the channel details.");
            }
        });
        sdfc.execute(new String[]{path,channelImageFileName,channelid});
    }

    /**
     * The file must decode to a bitmap, since the result goes straight into createScaledBitmap.
     * The scaled copy overwrites the same path as PNG, and a write error is only printed.
     */
    private void ResizeLogo(String channelImagePath)
    {
        Bitmap srcBmp = BitmapFactory.decodeFile(channelImagePath);
        // Width and height are both forced to 156, so the aspect ratio is not kept: a 312 by 200
        // logo is stretched into a square.
        Bitmap dstBmp = Bitmap.createScaledBitmap(srcBmp,156,156,true);
        try (FileOutputStream out = new FileOutputStream(channelImagePath)) {
            // PNG is a lossless format, the compression factor (100) is ignored
            dstBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
