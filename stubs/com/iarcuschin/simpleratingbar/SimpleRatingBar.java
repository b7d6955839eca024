// A working replacement for iarcuschin's SimpleRatingBar: a view that draws a row of stars, shows
// a rating and takes one by touch. Written here because com.iarcuschin simpleratingbar is not
// served on Maven Central here. The app calls setRating and setOnRatingBarChangeListener only.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars in a row, filled up to the rating in whole steps. Touching or dragging along the
 * stars sets the rating; lifting the finger reports it to the listener with fromUser true.
 */
public class SimpleRatingBar extends View {

    /**
     * Told whenever the rating changes, from code (fromUser false) or by touch (fromUser true).
     */
    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int NUMBER_OF_STARS = 5;
    private static final float STEP_SIZE = 1f;
    private static final int FILL_COLOR = Color.parseColor("#FFC107");
    private static final int BORDER_COLOR = Color.parseColor("#FFA000");
    private static final int EMPTY_COLOR = Color.TRANSPARENT;

    private final float starSizePx;
    private final float separationPx;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    private float rating = 0f;
    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        starSizePx = 30 * density;
        separationPx = 4 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setColor(EMPTY_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(BORDER_COLOR);
        setClickable(true);
    }

    public float getRating() {
        return rating;
    }

    /**
     * Sets the rating, kept within 0 and the number of stars, and tells the listener.
     */
    public void setRating(float rating) {
        this.rating = normalize(rating);
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, this.rating, false);
        }
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    private float normalize(float value) {
        if (value < 0f) return 0f;
        if (value > NUMBER_OF_STARS) return NUMBER_OF_STARS;
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(NUMBER_OF_STARS * starSizePx + (NUMBER_OF_STARS - 1) * separationPx)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(starSizePx) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                rating = ratingAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                rating = ratingAt(event.getX());
                invalidate();
                performClick();
                if (listener != null) {
                    listener.onRatingChanged(this, rating, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The rating under x: the stars up to and including the one touched, in whole steps.
     */
    private float ratingAt(float x) {
        float position = (x - getPaddingLeft()) / (starSizePx + separationPx);
        float raw = Math.max(0f, Math.min(NUMBER_OF_STARS, position));
        float stepped = (float) Math.ceil(raw / STEP_SIZE) * STEP_SIZE;
        return normalize(stepped);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            float left = getPaddingLeft() + i * (starSizePx + separationPx);
            buildStar(left, top, starSizePx);
            float filled = Math.max(0f, Math.min(1f, rating - i));
            canvas.drawPath(starPath, emptyPaint);
            if (filled > 0f) {
                canvas.save();
                canvas.clipRect(left, top, left + starSizePx * filled, top + starSizePx);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
            canvas.drawPath(starPath, borderPaint);
        }
    }

    /**
     * A five-pointed star inscribed in the square at (left, top) of the given size.
     */
    private void buildStar(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 2 + p * Math.PI / 5;
            float r = (p % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy - (float) (r * Math.sin(angle));
            if (p == 0) starPath.moveTo(x, y);
            else starPath.lineTo(x, y);
        }
        starPath.close();
    }
}
