/*
 * Stands in for the StateProgressBar view of the com.kofigyan.stateprogressbar library, which no
 * package registry here serves: a plain View that draws the step names given to
 * setStateDescriptionData, side by side, each under a dot.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] stateDescriptions = new String[0];

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setStateDescriptionData(String[] stateDescriptionData) {
        stateDescriptions = stateDescriptionData.clone();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (paint.getTextSize() * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (float) getWidth() / Math.max(stateDescriptions.length, 1);
        float size = paint.getTextSize();
        // Every step is drawn alike, as a dot over its name, with no lines between steps and no
        // current state marked, unlike the library's view, which joins its states and shows the
        // current one apart.
        for (int i = 0; i < stateDescriptions.length; i++) {
            float x = step * i + step / 2;
            canvas.drawCircle(x, getPaddingTop() + size * 0.6f, size * 0.6f, paint);
            canvas.drawText(stateDescriptions[i], x, getPaddingTop() + size * 2.6f, paint);
        }
    }
}
