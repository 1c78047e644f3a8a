/*
 * Shows a help panel whose title icon, HTML-formatted title text and asset HTML page come from the
 * fragment arguments read in onCreate. When the view is ready, the main layout fades in while the
 * content layout grows up from its bottom edge, both over 250 ms. A click on the top view or a
 * fling on the content runs the reverse animation. Once the fade-out ends, the fragment removes
 * itself from the activity's fragment manager.
 */
package com.pellanor.declanflashcards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class HelpFragment extends Fragment {

    private HelpFragmentListener listener = null;

    public void setHelpFragmentListener(HelpFragmentListener l) {
        listener = l;
    }

    public interface HelpFragmentListener {
        void swipeClose();
    }

    private String language;
    private int titleImageID;
    private String titleText, htmlFile;
    private GestureDetectorCompat mDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null and should carry all four keys. A missing string key
        // leaves its field null, and a missing titleImageID reads as 0.
        language = getArguments().getString("language");
        titleImageID = getArguments().getInt("titleImageID");
        titleText = getArguments().getString("titleText");
        htmlFile = getArguments().getString("htmlFile");

        // The detector is built once here and fed by the content layout's touch listener in
        // onViewCreated, so it exists before that view can be touched.
        mDetector = new GestureDetectorCompat(getContext(), new MyGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View helpTopView = view.findViewById(R.id.helpTopView);
        helpTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the top view stops a second click from starting another close
                // animation and another remove transaction while the first is still running.
                helpTopView.setEnabled(false);
                animateClose(view);
            }
        });

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), titleImageID);
        ImageView titleIconImageView = view.findViewById(R.id.helpTitleImageView);
        titleIconImageView.setImageBitmap(bitmap);

        TextView htmlTextView = view.findViewById(R.id.helpTitleTextView);
        htmlTextView.setText(Html.fromHtml(titleText));

        String html_file_path = "file:///android_asset/" + htmlFile;

        WebView webView = view.findViewById(R.id.keyboardhelpWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(html_file_path);

        LinearLayout helpMainLayout = view.findViewById(R.id.helpMainLayout);
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
        alpha.setDuration(250);
        helpMainLayout.startAnimation(alpha);

        LinearLayout helpContentLayout = view.findViewById(R.id.helpContentLayout);
        // Only Y scales, from 0.01 to 1, with the pivot at 1.0 of the view's own height. The
        // content therefore grows upward from its bottom edge while X stays at 1.
        Animation growFade = new ScaleAnimation(1, 1, 0.01f, 1, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        growFade.setDuration(250);
        helpContentLayout.startAnimation(growFade);

        // Returning true consumes every touch on the content layout, so none pass to views below.
        // Each event still reaches the detector, which reacts only to flings here.
        helpContentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });

    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            // Any fling closes the panel, whatever its direction or speed.
            animateClose(getView());
            return true;
        }
    }

    private void animateClose(View view) {

        LinearLayout helpContentLayout = view.findViewById(R.id.helpContentLayout);
        // Mirrors the opening animation: Y shrinks from 1 to 0.01 toward the bottom edge over the
        // same 250 ms as the fade, so both finish together.
        Animation growFade = new ScaleAnimation(1, 1, 1, 0.01f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        growFade.setDuration(250);
        helpContentLayout.startAnimation(growFade);

        LinearLayout helpMainLayout = view.findViewById(R.id.helpMainLayout);
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        alpha.setDuration(250);

        alpha.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Removal waits for the fade to end, so the panel stays visible throughout the
            // animation. The transaction goes through getActivity(), so the fragment must still be
            // attached at that point.
            public void onAnimationEnd(Animation a) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(HelpFragment.this);
                transaction.commit();
            }
        });

        helpMainLayout.startAnimation(alpha);

    }
}
