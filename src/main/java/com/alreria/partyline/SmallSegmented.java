/*
 * Draws a radio button as a flat segment instead of the standard radio look, since onDraw never
 * calls the superclass. Each draw fills the view with a top-to-bottom gradient chosen by checked
 * state, centers the label at the midpoint that onSizeChanged stores, and outlines the bounds in
 * black.
 */
package com.alreria.partyline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SmallSegmented extends RadioButton {
    private static final float TEXT_SIZE = 12;
    private float mX;
    Paint textPaint = new Paint();
    GradientDrawable checkedGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xff4466DC,0xff001122});
    GradientDrawable uncheckedGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xff2233A5,0xff000000});
    Paint paint = new Paint();
    /**
     * getWidth and getHeight are still zero when fields initialize, so this starts empty and
     * onSizeChanged sizes it.
     */
    Rect rect = new Rect(0, 0, getWidth(), getHeight());


    public SmallSegmented(Context context) {
        super(context);
    }

    public SmallSegmented(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallSegmented(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        String text = getText().toString();

        textPaint.setAntiAlias(true);

        // Measured with whatever size the paint holds at this moment: the Paint default on the
        // first draw, the scaled size on later ones.
        float dotWidth = textPaint.measureText(".");  // width of "." used as vertical text offset
        float baseline = dotWidth;

        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 12 scaled by density and truncated: density 1.5 gives 18 pixels, density 1.33 gives 15.
        float pixels = (int) (TEXT_SIZE * scale );

        textPaint.setTextSize(pixels);
        textPaint.setTextAlign(Paint.Align.CENTER);
        GradientDrawable grad;
        if(isChecked()) {
            grad = checkedGradient;
            grad.setBounds(0, 0, getWidth(), getHeight());
            grad.draw(canvas);
            textPaint.setColor(Color.WHITE);
        }else{
            grad = uncheckedGradient;
            grad.setBounds(0, 0, getWidth(), getHeight());
            grad.draw(canvas);
            textPaint.setColor(Color.LTGRAY);
        }
        // getHeight()/2 is integer division, so a height of 41 and a dot width of 4 put the
        // baseline at 24.
        baseline=baseline+getHeight()/2;
        canvas.drawText(text, mX, baseline, textPaint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, paint);
    }




    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mX = w  * 0.5f;
        // The outline follows the new size.
        rect.set(0, 0, w, h);
    }

}
