// Stands in for ScaleRatingBar (com.willy.ratingbar): a row of five stars; tapping or dragging
// across it sets a whole-star rating and tells the listener.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stars are drawn as paths in fixed colours on one View, with no scale animation and no setRating
 * or getRating, unlike the library's ScaleRatingBar, a LinearLayout of star drawables that scale
 * up as they fill.
 */
public class ScaleRatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(ScaleRatingBar ratingBar, float rating, boolean fromUser);
    }

    /**
     * Five is fixed and no XML attributes are read, while the library takes its star count, step
     * size and drawables from attributes.
     */
    private static final int NUM_STARS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private OnRatingChangeListener listener;

    public ScaleRatingBar(Context context) {
        this(context, null);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int starSize = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(starSize * NUM_STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(starSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The star under the finger and all before it are chosen, e.g. x in the third
                // fifth gives 3.
                float x = event.getX() - getPaddingLeft();
                int stars = (int) Math.ceil(x / starWidth());
                setRatingFromUser(Math.max(0, Math.min(NUM_STARS, stars)));
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    private void setRatingFromUser(float newRating) {
        if (newRating == rating) return;
        rating = newRating;
        invalidate();
        if (listener != null) listener.onRatingChange(this, rating, true);
    }

    private float starWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_STARS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float starWidth = starWidth();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(starWidth, height) * 0.45f;
        float centerY = getPaddingTop() + height / 2;
        for (int i = 0; i < NUM_STARS; i++) {
            buildStar(getPaddingLeft() + starWidth * (i + 0.5f), centerY, radius);
            if (i < rating) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFC107);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(radius * 0.1f);
                paint.setColor(0xFFBDBDBD);
            }
            canvas.drawPath(star, paint);
        }
    }

    // A five-pointed star: ten points alternating between the outer and inner radius.
    private void buildStar(float cx, float cy, float radius) {
        star.reset();
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = p % 2 == 0 ? radius : radius * 0.4f;
            float px = cx + (float) (r * Math.cos(angle));
            float py = cy + (float) (r * Math.sin(angle));
            if (p == 0) star.moveTo(px, py);
            else star.lineTo(px, py);
        }
        star.close();
    }
}
