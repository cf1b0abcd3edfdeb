/*
 * Draws a ring gauge whose filled arc length and colour reflect one of four modes. Each mode
 * setter calls animateTo, which cancels any running animation and switches the colour at once. It
 * then animates level from its current value to the mode's target over 500 ms, redrawing on every
 * frame. onDraw paints a full background ring and then a coloured arc whose length follows level,
 * and isAnimating tells callers whether a move is still running.
 */
package ru.peldenia.tunit.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dashboard's gauge: an arc whose colour and level show the mode, moving from the last one.
 */
public class CircleGradient extends View {

    // eco, stock, sport, sport+
    private static final int[] COLORS = {0xFF2E7D32, 0xFF1565C0, 0xFFF9A825, 0xFFC62828};
    /**
     * Fraction of the 270-degree sweep that is filled for each mode, indexed the same way as
     * COLORS.
     */
    private static final float[] LEVELS = {0.25f, 0.5f, 0.75f, 1f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Starts at the stock level and colour, so the first animation begins from there.
     */
    private float level = LEVELS[1];
    private int color = COLORS[1];
    private ValueAnimator animator;

    public CircleGradient(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setEco() {
        animateTo(0);
    }

    public void setStandart() {
        animateTo(1);
    }

    public void setSport() {
        animateTo(2);
    }

    public void setSportPlus() {
        animateTo(3);
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    private void animateTo(int mode) {
        if (animator != null) {
            // Cancelling leaves level at the value reached so far, so the new animation starts
            // from mid-way rather than jumping.
            animator.cancel();
        }
        // The colour changes instantly; only the arc length animates.
        color = COLORS[mode];
        animator = ValueAnimator.ofFloat(level, LEVELS[mode]);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                level = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        paint.setStrokeWidth(stroke);
        // Inset by the stroke width on every side so the thick stroke stays inside the view; for
        // example, a 200 px wide view gets a 20 px stroke and a rectangle spanning 20 to 180.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0xFF37474F);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(color);
        // Starts at 135 degrees and sweeps at most 270, which leaves a 90-degree gap at the
        // bottom; at the sport level of 0.75 the arc spans 202.5 degrees.
        canvas.drawArc(bounds, 135, 270 * level, false, paint);
    }
}
