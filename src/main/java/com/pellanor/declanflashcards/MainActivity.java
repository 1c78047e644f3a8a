/*
 * Plays a splash animation on the logo and background, then after 1500 ms opens MainFrameActivity
 * and finishes itself with a fade-out. While the animation is scheduled, onCreate initialises the
 * app's data singletons on the main thread. The timeline runs as follows: the logo grows to 1.5x
 * from 350 to 700 ms, then shrinks toward zero from 750 to 1300 ms while fading from 1050 to 1300
 * ms. The background turns from blue to white from 1300 to 1450 ms, 50 ms before the switch.
 */
package com.pellanor.declanflashcards;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * kept as a field so onDestroy can cancel the pending switch.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);

        ImageView imgLogo = findViewById(R.id.imageViewLogo);

        ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(imgLogo, PropertyValuesHolder.ofFloat("scaleX", 1.5f), PropertyValuesHolder.ofFloat("scaleY", 1.5f));
        scaleUp.setDuration(350);
        scaleUp.setStartDelay(350);
        scaleUp.start();

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(imgLogo, PropertyValuesHolder.ofFloat("scaleX", 0.0001f), PropertyValuesHolder.ofFloat("scaleY", 0.0001f));
        scaleDown.setDuration(550);
        scaleDown.setStartDelay(750);
        scaleDown.start();

        ObjectAnimator disappear = ObjectAnimator.ofPropertyValuesHolder(imgLogo, PropertyValuesHolder.ofFloat("alpha", 0f));
        disappear.setDuration(250);
        disappear.setStartDelay(1050);
        disappear.start();

        ConstraintLayout splashLayOut = findViewById(R.id.splashLayout);
        int colorFrom = Color.parseColor("#39679e");
        int colorTo = Color.parseColor("#ffffff");
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(150);
        colorAnimation.setStartDelay(1300);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ArgbEvaluator yields an Integer colour, interpolating each channel separately.
                splashLayOut.setBackgroundColor((int)animator.getAnimatedValue());
            }

        });
        colorAnimation.start();

        splashHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // Go to main frame
                Intent homepageIntent = new Intent(getBaseContext(), MainFrameActivity.class);
                startActivity(homepageIntent);
                // Finishing removes the splash from the back stack, so Back from the main screen
                // does not return to it.
                finish();

                // Called after startActivity and finish so it applies to this switch: no enter
                // animation, and a fade-out for the splash.
                overridePendingTransition(0, R.anim.fade_out);
            }
        }, 1500);

        // Setup app
        UserDataClass.getInstance().Setup(this);
        // Created with a context here before the next line calls getInstance with null.
        ChannelDataClass.getInstance(this).CopyAllLogosToMemory();
        ChannelDataClass.getInstance(null).AuditAdding();
        TopicsDataClass.getInstance(this);
        ScoresDataClass.getInstance(this);
        WordFileXWFClass.getInstance(this);
        MiscClass.getInstance().CreateDeclanCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed or turned before its end opens no main screen; a turned one posts its own.
        splashHandler.removeCallbacksAndMessages(null);
    }
}
