/*
 * Shows a modal alert with HTML main text, an optional second line, a left button and an optional
 * right button, all taken from the fragment's arguments in onCreate. When its view is built, it
 * fades the whole layout in and grows the content box upward from its bottom edge. A tap on the
 * top view or on either button calls animateClose, which disables the controls, plays the reverse
 * animations and removes the fragment when the fade ends. Button taps also notify the listener at
 * once, before the close animation finishes; tapping the top view closes the alert without any
 * callback.
 */
package com.pellanor.declanflashcards;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class YSAlertFragment extends Fragment {

	public interface YSAlertFragmentListener {
		void leftButtonClick();
		void rightButtonClick();
	}
	
	private YSAlertFragmentListener listener = null;

	private String mainText;
	private String secondText;
	private String buttonLeftText;
	private String buttonRightText;
	
	public void setYSAlertFragmentListener(YSAlertFragmentListener _listener) {
		listener = _listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must return a Bundle; a missing secondText or buttonRightText hides that
		// view later in onViewCreated.
		Bundle bundle = this.getArguments();
		mainText = bundle.getString("mainText");
		secondText = bundle.getString("secondText");
		buttonLeftText = bundle.getString("buttonLeftText");
		buttonRightText = bundle.getString("buttonRightText");
	}
	
	/**
	 * Disabled views don't deliver clicks, so a second tap during the 250 ms close animation
	 * cannot start another close or call the listener twice.
	 */
	private void DisableAll() {
		View lv = getView();
		View tv = lv.findViewById(R.id.alertTopView);
		tv.setEnabled(false);
		Button nb = (Button) lv.findViewById(R.id.alertButtonLeft);
		nb.setEnabled(false);
		nb = (Button) lv.findViewById(R.id.alertButtonRight);
		nb.setEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_alert, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		TextView mainTextView = (TextView) rootView.findViewById(R.id.alertMainTextView);
		mainTextView.setText(Html.fromHtml(mainText));

		TextView secondTextView = (TextView) rootView.findViewById(R.id.alertSecondTextView);
		if (secondText != null) {
			secondTextView.setText(secondText);
		} else {
			secondTextView.setVisibility(View.GONE);
		}

		rootView.findViewById(R.id.alertTopView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
   				animateClose(rootView);
			}
		});
		
		final View root = rootView;
		
		// Configure the left button
		Button nb = (Button) rootView.findViewById(R.id.alertButtonLeft);
		nb.setText(buttonLeftText);
        nb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
   				animateClose(root);
   				if (listener != null) {
   					listener.leftButtonClick();
   				}
			}
		});

		// Configure the right button
		nb = (Button) rootView.findViewById(R.id.alertButtonRight);
		if (buttonRightText != null) {
			nb.setText(buttonRightText);
			nb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					animateClose(root);
					if (listener != null) {
						listener.rightButtonClick();
					}
				}
			});
		} else {
			nb.setVisibility(View.GONE);
		}

		LinearLayout ll = rootView.findViewById(R.id.alertMainLayout);
		final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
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
		ll.startAnimation(anim);
		
		LinearLayout ll2 = (LinearLayout) rootView.findViewById(R.id.alertContentLayout);
		// A pivot of 1f relative to self puts the pivot at the bottom-right corner; the width
		// stays full and the height grows from 1% to full, so the box unfolds upward from its
		// bottom edge.
		final ScaleAnimation animScale = new ScaleAnimation (1.0f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		animScale.setDuration(250);
		ll2.startAnimation(animScale);

	}
	
	private void animateClose(View v) {

		DisableAll();
		
		LinearLayout ll2 = (LinearLayout) v.findViewById(R.id.alertContentLayout);
		// Mirrors the opening scale: the height shrinks from full to 1% toward the bottom edge,
		// over the same 250 ms as the fade.
		final ScaleAnimation animScale = new ScaleAnimation (1.0f, 1.0f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		animScale.setDuration(250);
		ll2.startAnimation(animScale);

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.alertMainLayout);
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The app may have gone to the background, or the alert away, during the animation.
				if (getActivity() == null) return;
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		        ft.remove(YSAlertFragment.this);
		        // commitAllowingStateLoss lets the removal go through even after the activity has
		        // saved its state, where a plain commit would throw.
		        ft.commitAllowingStateLoss();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		ll.startAnimation(anim);
		
		
	}


}
