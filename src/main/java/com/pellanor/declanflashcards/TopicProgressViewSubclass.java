/*
 * Draws a bar with rounded corners. It is grey across the whole width, green from the left for
 * completed words, and red straight after the green for the learning list, both scaled by the
 * topic's word total. SetProgress stores the three counts and requests a redraw.
 */
package com.pellanor.declanflashcards;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class TopicProgressViewSubclass extends View{

    /**
     * Counts from the last SetProgress call. They start at 0, so the bar stays grey until
     * SetProgress is called.
     */
    private int nTotal;
    private int nLearningList;
    private int nCompleted;

    ValueAnimator animator = null;

    public TopicProgressViewSubclass(Context context) {
        super(context);
    }

    public TopicProgressViewSubclass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicProgressViewSubclass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scales dp by densityDpi over the 160 baseline. For example, 8 dp at 480 dpi gives 24 px.
     */
    private static int convertDpToPixel(float dp, Context context){
        return Math.round(dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * invalidate() schedules a redraw with the new values.
     */
    public void SetProgress(int total, int learningList, int completed) {
        nTotal = total;
        nLearningList = learningList;
        nCompleted = completed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int iWidth = canvas.getWidth();
        int iHeight = canvas.getHeight();

        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, iWidth, iHeight);
        float fRadius = (float)iHeight / 2f;
        fRadius /= 2.0f;
        // The corner radius is a quarter of the height
        clipPath.addRoundRect(rect, fRadius, fRadius, Path.Direction.CW);
        // The clip rounds the corners of the grey and coloured rectangles drawn after it, and it
        // also cuts off anything drawn past the right edge.
        canvas.clipPath(clipPath);

        // Draw everything as grey
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#cccccc"));
        canvas.drawRect(rect, paint);

        // A total of zero skips both coloured parts, which leaves the bar grey and avoids dividing
        // by zero.
        if (nTotal != 0) {
            // Draw the length of score total as green
            int iScoreTotal = (iWidth * nCompleted) / nTotal;
            Paint paintGreen = new Paint();
            paintGreen.setColor(Color.parseColor("#40cc40"));
            canvas.drawRect(new RectF(0, 0, iScoreTotal, iHeight), paintGreen);

            // Draw the length of the learning list as red
            int iLearningList = (iWidth * nLearningList) / nTotal;
            Paint paintRed = new Paint();
            paintRed.setColor(Color.parseColor("#fe0000"));
            canvas.drawRect(new RectF(iScoreTotal, 0, iScoreTotal + iLearningList, iHeight), paintRed);
        }

    }


    public void StartAnimateBar() {
        return;

    }
}
