/*
 * Shows an overlay message inside the fragment's own view instead of a system toast. The overlay
 * is hidden when the view is created and is shown again by ShowToastFixed, which stays up until
 * the user taps it or presses close, or by ShowToast, which centres the text and closes itself
 * after 2000 ms. Both show methods and animateClose share autoProgressTimer: every show or close
 * cancels a pending auto-close first, so an old timer cannot close a newer message. Closing hides
 * the layout rather than removing the fragment, so it can be reused, and the show methods need the
 * view to exist because they call getView() directly.
 */
package com.pellanor.declanflashcards;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class ToastFragment extends Fragment {

    /**
     * Holds the pending auto-close for the current timed toast, or null once a close has started.
     */
    private Timer autoProgressTimer;

    public ToastFragment() {
        // Required empty public constructor
    }

    public void ShowToastFixed(String text) {

        // Cancels a timed toast's pending auto-close, which would otherwise close this one.
        if(autoProgressTimer != null) {
            autoProgressTimer.cancel();
        }

        final LinearLayout mainLayout  = (LinearLayout) this.getView().findViewById(R.id.toastMainLayout);
        // The main layout starts GONE after onViewCreated and is made visible again for each
        // message.
        mainLayout.setVisibility(View.VISIBLE);

        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap anywhere on the overlay closes a fixed toast. ShowToast later clears this
                // handler.
                animateClose(ToastFragment.this.getView());
                return true;
            }
        });

        LinearLayout contentLayout = ((LinearLayout) this.getView().findViewById(R.id.toastContentLayout));
        int drawable = R.drawable.toast_back_dark;
        // ShowToast never sets a background, so this dark background stays in place for later
        // timed toasts.
        contentLayout.setBackgroundResource(drawable);

        final TextView toastMainTextView = ((TextView) this.getView().findViewById(R.id.toastMainTextView));
        toastMainTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        toastMainTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        toastMainTextView.setText(Html.fromHtml(text));

        AlphaAnimation a1 = new AlphaAnimation(0,1);
        a1.setDuration(250);

        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        mainLayout.startAnimation(a1);

        final ImageButton imageButton = this.getView().findViewById(R.id.toastCloseImageButton);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateClose(ToastFragment.this.getView());
            }
        });

        // The height grows from 0.01 to full size around the bottom edge, which mirrors the
        // collapse in animateClose.
        Animation a2 = new ScaleAnimation(1.0f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a2.setDuration(250);
        contentLayout.startAnimation(a2);
    }

    public void ShowToast(String text, boolean showClose) {

        if(autoProgressTimer != null) {
            autoProgressTimer.cancel();
        }

        // Clears any animation still set on the root view before new ones start on its children.
        this.getView().clearAnimation();

        final LinearLayout mainLayout  = (LinearLayout) this.getView().findViewById(R.id.toastMainLayout);
        mainLayout.setVisibility(View.VISIBLE);
        // Undoes what ShowToastFixed sets: tap-to-close and left-aligned text.
        mainLayout.setOnTouchListener(null);

        final TextView toastMainTextView = ((TextView) this.getView().findViewById(R.id.toastMainTextView));
        toastMainTextView.setGravity(Gravity.CENTER);
        toastMainTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        toastMainTextView.setText(Html.fromHtml(text));

        AlphaAnimation a1 = new AlphaAnimation(0,1);
        a1.setDuration(250);

        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        mainLayout.startAnimation(a1);

        final ImageButton imageButton = this.getView().findViewById(R.id.toastCloseImageButton);
        // Without a close button, a timed toast can be dismissed only by its timer.
        if(showClose) {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateClose(ToastFragment.this.getView());
                }
            });
        }
        else {
            // GONE removes the button from the layout, so the text gets its space.
            imageButton.setVisibility(View.GONE);
        }

        LinearLayout contentLayout = ((LinearLayout) this.getView().findViewById(R.id.toastContentLayout));
        Animation a2 = new ScaleAnimation(1.0f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a2.setDuration(250);
        contentLayout.startAnimation(a2);

        // Close the toast automatically after two seconds
        autoProgressTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the close animation is
                // posted to the UI thread. onDestroyView cancels the timer, so the fragment is
                // still attached when it fires.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        animateClose(ToastFragment.this.getView());
                    }
                });
            }
        };
        // A new Timer is created for each timed toast because the cancelled one from the previous
        // call cannot schedule again.
        autoProgressTimer.schedule(task, 2000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_toast, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayout mainLayout  = (LinearLayout) this.getView().findViewById(R.id.toastMainLayout);
        mainLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending auto-close would find no activity or view once the toast is gone.
        if(autoProgressTimer != null) {
            // Cancelling here stops a pending auto-close from calling getActivity() after the view
            // is destroyed.
            autoProgressTimer.cancel();
        }
    }

    private void animateClose(View view) {

        if(autoProgressTimer != null) {
            autoProgressTimer.cancel();
            // Setting the field to null after cancelling means later calls see no pending
            // auto-close, so it can never fire after this close has begun.
            autoProgressTimer = null;
        }

        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.toastContentLayout);
        ScaleAnimation a1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a1.setDuration(250);
        contentLayout.startAnimation(a1);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.toastMainLayout);
        AlphaAnimation a2 = new AlphaAnimation(1,0);
        a2.setDuration(250);

        a2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                LinearLayout linearLayout = (LinearLayout) ToastFragment.this.getView().findViewById(R.id.toastMainLayout);
                // GONE rather than removal keeps the fragment attached, ready for the next
                // ShowToast or ShowToastFixed call.
                linearLayout.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        mainLayout.startAnimation(a2);
    }



}
