/*
 * Builds the settings menu, wires its exits and runs an optional entry animation. A tap on the top
 * view or a fling on the content goes through animateClose. That method shrinks the content toward
 * its bottom edge while fading the whole menu, and removes the fragment when the fade ends. The
 * subscriptions row instead replaces the main frame's content with the subscriptions screen using
 * slide animations. The gesture detector is created in onCreate so it exists before onViewCreated
 * installs the touch listener that feeds it.
 */
package com.pellanor.declanflashcards;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Settings menu, the parent of the subscriptions screen. With "animateup" 1 it grows in from the
 * bottom; with 0 the transaction's slide brings it in. It closes on a tap above the content or a
 * fling.
 */
public class SettingsFragment extends Fragment {

    /**
     * Created in onCreate; of its callbacks, only the fling is acted on.
     */
    private GestureDetectorCompat mDetector;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDetector = new GestureDetectorCompat(getContext(), new SettingsFragment.MyGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.settingsTitleTextView)).setText("Settings");

        final View topView = view.findViewById(R.id.settingsTopView);
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the top view means repeated taps start only one close; the fling path
                // doesn't go through this guard.
                topView.setEnabled(false);
                animateClose(view);
            }
        });

        LinearLayout contentLayout = view.findViewById(R.id.settingsContentLayout);
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            // Returning true keeps the rest of the gesture coming to this listener; the detector
            // needs the move and up events to recognise a fling.
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                mDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        LinearLayout subscriptionsRow = view.findViewById(R.id.settingsSubscriptionsRowLayout);
        subscriptionsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The first pair plays now: the new screen slides in from the right while the
                // current one slides out to the left. The second pair applies only to a back-stack
                // pop.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right);
                // replace removes every fragment currently added to mainframeLayout before adding
                // the subscriptions screen.
                fragmentTransaction.replace(R.id.mainframeLayout, new SettingsSubscriptionsFragment());
                fragmentTransaction.commit();
            }
        });

        // getInt returns 0 for a missing key, so with no arguments or any value other than 1, no
        // entry animation runs here.
        if (getArguments() != null && getArguments().getInt("animateup") == 1) {
            LinearLayout mainLayout = view.findViewById(R.id.settingsMainLayout);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(250);
            mainLayout.startAnimation(alphaAnimation);

            // The Y scale runs from 0.01 to 1 about the bottom edge, so the content rises from the
            // bottom while the whole menu fades in over the same 250 ms.
            Animation growAnimation = new ScaleAnimation(1, 1, 0.01f, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            growAnimation.setDuration(250);
            contentLayout.startAnimation(growAnimation);
        }
    }

    private void animateClose(View view) {
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.settingsContentLayout);
        // The reverse of the entry grow: the Y scale runs from 1 to 0.01 about the bottom edge.
        // Both animations last 250 ms, so the fade's end also marks the end of the shrink.
        ScaleAnimation a1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a1.setDuration(250);
        contentLayout.startAnimation(a1);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.settingsMainLayout);
        AlphaAnimation a2 = new AlphaAnimation(1,0);
        a2.setDuration(250);
        a2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the fade's end; removing the fragment at once would cut both
                // animations off.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(SettingsFragment.this);
                fragmentTransaction.commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mainLayout.startAnimation(a2);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling, in any direction and at any speed, closes the menu; getView returns the
            // root that holds both layouts.
            animateClose(getView());
            return true;
        }
    }
}
