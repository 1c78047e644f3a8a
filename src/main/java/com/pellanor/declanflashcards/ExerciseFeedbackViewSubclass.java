/*
 * Draws a pill-shaped feedback bar along the bottom of the view: a coloured background, a green
 * fill that grows from empty to full, bold white text centred on the bar, and optionally a close
 * icon at its right end. SetExerciseFeedbackView sets the colour and text. StartAnimateBar then
 * drives the fill over two seconds and turns the icon on, and Clicked stops that animation,
 * empties the fill, hides the icon and swaps the text. onDraw positions everything from the size
 * recorded in onSizeChanged.
 */
package com.pellanor.declanflashcards;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ExerciseFeedbackViewSubclass extends View {
    /**
     * Background colour of the whole bar, painted beneath the green fill.
     */
    private int nColor;
    private String text;
    private int viewHeight;
    private int viewWidth;

    /**
     * When true, onDraw paints the close icon. StartAnimateBar sets it and Clicked clears it.
     */
    boolean bolShowClose=false;
    /**
     * Fraction from 0 to 1 of the bar's width that is painted green.
     */
    float nBarX=0;
    ValueAnimator animator=null;

    public ExerciseFeedbackViewSubclass(Context context) {
        super(context);
    }

    public ExerciseFeedbackViewSubclass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExerciseFeedbackViewSubclass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scales dp by densityDpi/160 (DENSITY_DEFAULT) and rounds the result; for example, 30 dp at
     * 480 dpi gives 30 × 3 = 90 px.
     */
    public static int convertDpToPixel(float dp, Context context){
        int px = Math.round(dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void StartAnimateBar() {

        bolShowClose=true;
        // Cancels any running animator so that only one animator updates nBarX at a time.
        if (animator!=null) animator.cancel();
        animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(2000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int x = (Integer) animation.getAnimatedValue();
                // Maps the integer range 0..100 to 0.0..1.0; for example, 50 gives 0.5, which
                // paints half the bar green.
                nBarX = (float) x/(float)(100);
                invalidate();
            }
        });

        animator.start();
    }

    public void Clicked(String _text) {

        text=_text;
        // Expects StartAnimateBar to have been called first, because animator is dereferenced
        // here.
        animator.cancel();
        nBarX=0;
        bolShowClose=false;

        invalidate();
    }

    public void SetExerciseFeedbackView(int _nColor, String _text) {

        nColor=_nColor;
        text=_text;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int nBarHeight= ExerciseFeedbackViewSubclass.convertDpToPixel(30,getContext());
        int nMargin= ExerciseFeedbackViewSubclass.convertDpToPixel(30,getContext());
        int top=viewHeight-nBarHeight;
        int left=nMargin;
        // Works out to viewWidth - nMargin. With a width of 1080 and a margin of 90, the bar runs
        // from 90 to 990 at the bottom 90 px of the view.
        int right=nMargin+(viewWidth-nMargin*2);
        int bottom=top+nBarHeight;

        Path clippingPath = new Path();
        RectF rect = new RectF(left,top,right,bottom);
        clippingPath.addRoundRect(rect, (float)nBarHeight/2f, (float)nBarHeight/2f, Path.Direction.CW);
        // Clips to a rounded rectangle whose corner radius is half the bar's height, so the
        // rectangles drawn next get round ends and form a pill shape.
        canvas.clipPath(clippingPath);

        Paint paint = new Paint();
        paint.setColor(nColor);

        canvas.drawRect(new RectF(left,top,right,bottom),paint);

        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#00aa00"));
        // The green fill ends at left + nBarX × bar width; for example, 0.5 × 900 + 90 = 540.
        canvas.drawRect(new RectF(left,top,((float)left+(nBarX*(float)(right-left))),bottom),paint2);

        Paint paint3 = new Paint();
        paint3.setColor(Color.parseColor("#ffffff"));
        paint3.setAntiAlias(true);
        paint3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint3.setTextAlign(Paint.Align.CENTER);
        paint3.setTextSize(getResources().getDisplayMetrics().density * 15.5f);
        int xPos = (int) (canvas.getWidth() / 2.0f);
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs are vertically centred in the bar.
        int yPos = (int) ((nBarHeight / 2 - ((paint3.descent() + paint3.ascent()) / 2.0f)) + top);
        canvas.drawText(text, xPos, yPos, paint3);

        if (bolShowClose) {

            // Insets the icon by 15% of the bar height; a 90 px bar gives a 13 px inset and a 64
            // px square icon at the right end.
            int nCross=(int)((float)nBarHeight*0.15f);

            int nSize=nBarHeight-nCross*2;

            int nStartX=right-nCross-nSize;
            int nStartY=top+nCross;

            Drawable closeIcon = getResources().getDrawable(R.drawable.close_transparent,null);
            closeIcon.setBounds(nStartX, nStartY-1, nStartX+nSize, nStartY+nSize);
            closeIcon.draw(canvas);
        }
    }
}
