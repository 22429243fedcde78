/*
 * Draws the gauge in onDraw, scaled to the smaller side of the padded content area. It draws a
 * faint full track first, then any stripes at half width, then the value arc, and finally the
 * value and unit text. setValue either jumps to the new value or runs a 300 ms ValueAnimator whose
 * updates write value and redraw. A new call cancels any running animation, and detaching also
 * cancels it. The setters replace their field and invalidate; writing the public fields directly
 * needs an invalidate() before the change shows.
 */
package com.aldenix.vpnproxy.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.dialog.IntTriple;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speed dial of the speed test screen: a 270 degree arc from bottom left to bottom right, filled
 * up to the current value in MB/s (0..MAX_VALUE), with the value and its unit in the middle.
 */
public class DashboardView extends View {
    /** Arc start on the canvas (0 = 3 o'clock, clockwise) and its sweep, in degrees. */
    private static final float START_ANGLE = 135f;
    /**
     * The arc ends at 135 + 270 = 405, that is 45 degrees, at the bottom right.
     */
    private static final float SWEEP_ANGLE = 270f;
    /** Value shown at the end of the arc; larger values stay at the end. */
    private static final float MAX_VALUE = 100f;

    /** Value currently drawn, in MB/s; moves towards the target while animating. */
    public float value = 0f;
    /** Unit text under the value, e.g. "MB/s". */
    public String headerTitle = "";
    /**
     * Highlighted parts of the arc: first and second are degrees along the arc from its start
     * (0..SWEEP_ANGLE), third is the ARGB colour.
     */
    public List<IntTriple> stripes = new ArrayList<>();

    /**
     * One paint is shared by the track, the stripes and the value arc, and onDraw resets its width
     * and colour before each.
     */
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every frame so onDraw allocates nothing.
     */
    private final RectF oval = new RectF();
    private ValueAnimator animator;

    public DashboardView(Context context) {
        // Construction from code goes through the two-argument constructor with no attributes.
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Round caps reach half a stroke past each end, so the arcs look slightly longer than
        // their angles.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
    }

    public void setStripeHighlightColorAndRange(List<IntTriple> list) {
        // Null becomes an empty list. A non-null list is kept as the same object, so later changes
        // to it appear on the next draw.
        stripes = list == null ? new ArrayList<IntTriple>() : list;
        invalidate();
    }

    public void setHeaderTitle(String title) {
        headerTitle = title == null ? "" : title;
        invalidate();
    }

    /** Shows the value at once, or with animate moves from the shown value over 300 ms. */
    public void setValue(float newValue, boolean animate) {
        if (animator != null) {
            // Cancelling first stops an earlier animation from overwriting value after this call.
            animator.cancel();
        }
        if (!animate) {
            value = newValue;
            invalidate();
            return;
        }
        // The animation starts from the value currently drawn, so an interrupted animation carries
        // on from where it stopped.
        animator = ValueAnimator.ofFloat(value, newValue);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets value and redraws; a cancel leaves value at the last frame
                // reached.
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 300×200 view with no padding gives size 200, stroke about 14.3 and radius
        // about 92.9.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // An area that is zero or negative, because the view is not yet laid out or the padding
        // exceeds the view, draws nothing.
        if (size <= 0) {
            return;
        }
        float stroke = size / 14f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Half a stroke is subtracted because the stroke is centred on the oval, which keeps the
        // thick stroke inside the square.
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Track
        arcPaint.setStrokeWidth(stroke);
        // White with 0x33 alpha, about 20 % opacity.
        arcPaint.setColor(0x33FFFFFF);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        // Highlighted ranges, drawn thinner over the track
        arcPaint.setStrokeWidth(stroke / 2f);
        for (IntTriple t : stripes) {
            // A stripe's ends may come in either order; they are sorted and clamped to 0..270. So
            // (300, 200) draws 200..270 and (-10, 20) draws 0..20.
            float from = Math.max(0, Math.min(t.first, t.second));
            float to = Math.min(SWEEP_ANGLE, Math.max(t.first, t.second));
            // Empty and fully out-of-range stripes are skipped. For example, (280, 300) clamps to
            // 280..270.
            if (to > from) {
                arcPaint.setColor(t.third);
                canvas.drawArc(oval, START_ANGLE + from, to - from, false, arcPaint);
            }
        }

        // Value arc
        float ratio = Math.max(0f, Math.min(1f, value / MAX_VALUE));
        // Value 25 fills 25 % of the arc, which is 67.5 degrees. Value 150 fills the whole arc and
        // a negative value draws nothing, while the text still shows the raw value.
        if (ratio > 0f) {
            arcPaint.setStrokeWidth(stroke);
            arcPaint.setColor(0xFF2ECC71);
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * ratio, false, arcPaint);
        }

        // Value and unit
        textPaint.setTextSize(size / 5f);
        // One decimal with Locale.US, so the separator is always a dot; for example 12.345 shows
        // as 12.3.
        canvas.drawText(String.format(Locale.US, "%.1f", value), cx, cy + size / 15f, textPaint);
        textPaint.setTextSize(size / 12f);
        // Text sizes and offsets are fractions of size, so they scale with the dial.
        canvas.drawText(headerTitle, cx, cy + size / 4f, textPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops updates that would keep invalidating a detached view.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
