/*
 * Shows a topic-complete panel with a reset button and an optional archive button. The archive
 * button is visible only when the "showarchive" argument, read in onCreate, is true. A tap on
 * either button reports a choice code to the listener (0 for reset, 1 for archive) and then
 * collapses the panel and hides it. The fragment itself stays attached. Both the arguments and the
 * listener must be set before the fragment is created and before any button is tapped.
 */
package com.pellanor.declanflashcards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class TopicCompleteFragment extends Fragment {
    private TopicCompleteFragmentListener topicCompleteFragmentListener;
    private boolean showArchive;

    public void SetTopicCompleteFragmentListener(TopicCompleteFragmentListener listener) {
        this.topicCompleteFragmentListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be given a Bundle
        // before it is created. A missing "showarchive" key reads as false.
        this.showArchive = getArguments().getBoolean("showarchive");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_topiccomplete, container, false);
        return vi;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button byUserButton = ((Button) view.findViewById(R.id.detailCompleteResetButton));
        byUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so SetTopicCompleteFragmentListener
                // must be called before any tap.
                topicCompleteFragmentListener.TopicCompleteFragmentListenerCallback(0);
                AnimateClose();
            }
        });

        final Button byDateButton = ((Button) view.findViewById(R.id.detailCompleteAchiveButton));
        if(showArchive == false) {
            // INVISIBLE keeps the button's space in the layout, so the reset button stays where it
            // is.
            byDateButton.setVisibility(View.INVISIBLE);
        }
        byDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topicCompleteFragmentListener.TopicCompleteFragmentListenerCallback(1);
                AnimateClose();
            }
        });

    }

    private void AnimateClose() {

        final ConstraintLayout topicCompleteConstraintLayout = ((ConstraintLayout) getView().findViewById(R.id.topicCompleteConstraintLayout));

        ScaleAnimation a1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        a1.setDuration(250);
        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the panel after the collapse finishes stops it from showing again at full
                // height.
                topicCompleteConstraintLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        topicCompleteConstraintLayout.startAnimation(a1);

    }


    public void Show(String subTitle) {

    }

    public interface TopicCompleteFragmentListener {
        /**
         * The callback receives 0 for reset and 1 for archive.
         */
        void TopicCompleteFragmentListenerCallback(int i);
    }

}
