/*
 * Hosts a banner that is shown by growing it upward from its bottom edge and dismissed by fading
 * it out. Both public methods look the layout up through getView, so they can only run after
 * onCreateView has returned a view.
 */
package com.pellanor.declanflashcards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Small notice over the review screen telling that the learning list wrapped round to its other
 * end. It starts hidden; ShowBackToFront shows it and Hide hides it again.
 */
public class BackToFirstFragment extends Fragment {

    public BackToFirstFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_backtofirst, container, false);
    }

    public void ShowBackToFront() {
        LinearLayout mainLayout = (LinearLayout) this.getView().findViewById(R.id.backToFirstMainLayout);
        // Clearing first drops any fade-out from Hide that is still running, so the grow starts
        // from a clean state.
        mainLayout.clearAnimation();
        mainLayout.setVisibility(View.VISIBLE);

        // The Y scale goes from 0.01 to 1 about a pivot at the view's bottom (relative value 1),
        // so the banner rises from its lower edge while its width stays fixed.
        Animation a1 = new ScaleAnimation(1.0f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a1.setDuration(250);
        mainLayout.startAnimation(a1);
    }

    public void Hide() {
        final LinearLayout mainLayout = (LinearLayout) this.getView().findViewById(R.id.backToFirstMainLayout);
        // Returns early when the banner is already hidden, so a repeat call doesn't replay the
        // fade on a view that can't be seen.
        if (mainLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation a2 = new AlphaAnimation(1,0);
        a2.setDuration(250);
        a2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view leaves the layout only when the 250 ms fade ends. Without this, the
                // alpha animation would end and the view would snap back to full opacity.
                mainLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mainLayout.startAnimation(a2);
    }
}
