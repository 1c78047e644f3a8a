/*
 * A ConstraintLayout that is measured with its width spec in both directions, so its height
 * follows its width and each grid cell stays square.
 */
package com.pellanor.declanflashcards;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class  ExerciseGridSquareFrameLayout extends ConstraintLayout {
    public ExerciseGridSquareFrameLayout(Context context) {
        super(context);
    }

    public ExerciseGridSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public ExerciseGridSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }

    // Uses the width spec for both dimensions to keep the element square
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec from the parent is dropped, so a height set in the layout XML does not
        // change the measured size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
