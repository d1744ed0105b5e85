/*
 * Keeps both thumbs as positions from 0 to 1 and converts between three forms: values set from
 * code become positions, a touch's x becomes a position while dragging, and positions become
 * values of the bar's own number type for the listener. A touch down picks a thumb, and each later
 * move sets its position, holds it against the other thumb, redraws and notifies. Up or cancel
 * releases the thumb. onDraw reads only the two positions, so the setters and dragging share that
 * state.
 */
package com.evrevio.presenters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.evrevio.R;

/**
 * Horizontal bar with two thumbs that select a range between an absolute minimum and maximum (the
 * age range of the search filter). Dragging a thumb reports the new range to the listener; the
 * thumbs cannot pass each other.
 */
public class FilterRangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(FilterRangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T mAbsoluteMin;
    private final double mAbsoluteMinValue;
    private final double mAbsoluteMaxValue;
    /**
     * Positions of the thumbs, from 0 (absolute minimum) to 1 (absolute maximum).
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    /**
     * The thumb being dragged: 0 none, 1 minimum, 2 maximum.
     */
    private int mPressedThumb = 0;
    private final float mThumbRadius;
    private final float mLineHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRangeColor;
    private OnRangeSeekBarChangeListener<T> mListener;

    public FilterRangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        mAbsoluteMin = absoluteMin;
        mAbsoluteMinValue = absoluteMin.doubleValue();
        mAbsoluteMaxValue = absoluteMax.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * density;
        mLineHeight = 4 * density;
        mRangeColor = ContextCompat.getColor(context, R.color.purple_medium);
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public void setSelectedMinValue(T value) {
        // Held at or below the current maximum so the thumbs never cross. Raising both bounds
        // therefore needs the maximum set first: for 18..60 with the maximum at 0.5, setting 50
        // (about 0.76) as the minimum leaves it at 0.5.
        mNormalizedMin = Math.min(toNormalized(value.doubleValue()), mNormalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.max(toNormalized(value.doubleValue()), mNormalizedMin);
        invalidate();
    }

    private double toNormalized(double value) {
        // Equal bounds would divide by zero, so every value then maps to the left end.
        if (mAbsoluteMaxValue == mAbsoluteMinValue) {
            return 0d;
        }
        double normalized = (value - mAbsoluteMinValue) / (mAbsoluteMaxValue - mAbsoluteMinValue);
        // Values outside the absolute bounds are clamped to the ends.
        return Math.min(1d, Math.max(0d, normalized));
    }

    /**
     * Turns a thumb position back into a value of the bar's number type.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // For bounds 18..60, position 0.5 gives 18 + 0.5 * 42 = 39.
        double value = mAbsoluteMinValue + normalized * (mAbsoluteMaxValue - mAbsoluteMinValue);
        Number result;
        // The output type follows the runtime class of the absolute minimum. Long and the last
        // branch round, so 38.6 becomes 39.
        if (mAbsoluteMin instanceof Double) {
            result = value;
        } else if (mAbsoluteMin instanceof Float) {
            result = (float) value;
        } else if (mAbsoluteMin instanceof Long) {
            result = Math.round(value);
        } else {
            result = (int) Math.round(value);
        }
        return (T) result;
    }

    private float toScreenX(double normalized) {
        // Thumb centres stay one radius inside the padding, so a thumb at 0 or 1 is drawn whole.
        float start = getPaddingLeft() + mThumbRadius;
        float end = getWidth() - getPaddingRight() - mThumbRadius;
        return (float) (start + normalized * (end - start));
    }

    private double toNormalizedFromX(float x) {
        float start = getPaddingLeft() + mThumbRadius;
        float end = getWidth() - getPaddingRight() - mThumbRadius;
        // Before layout the width is 0, so there is no track; returning 0 avoids dividing by zero
        // or by a negative span.
        if (end <= start) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (x - start) / (end - start)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar takes 200 px.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Height is the thumb diameter plus vertical padding, cut down to any limit the parent
        // sets.
        int height = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + mThumbRadius;
        float minX = toScreenX(mNormalizedMin);
        float maxX = toScreenX(mNormalizedMax);

        // Whole line in grey, the selected range over it in the accent colour.
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(toScreenX(0d), centerY - mLineHeight / 2, toScreenX(1d), centerY + mLineHeight / 2, mPaint);
        mPaint.setColor(mRangeColor);
        canvas.drawRect(minX, centerY - mLineHeight / 2, maxX, centerY + mLineHeight / 2, mPaint);

        // The thumb being dragged is drawn a little larger.
        canvas.drawCircle(minX, centerY, mPressedThumb == 1 ? mThumbRadius : mThumbRadius * 0.8f, mPaint);
        canvas.drawCircle(maxX, centerY, mPressedThumb == 2 ? mThumbRadius : mThumbRadius * 0.8f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when both are at the same place, the one that can
                // still move towards the touch.
                float x = event.getX();
                float distMin = Math.abs(x - toScreenX(mNormalizedMin));
                float distMax = Math.abs(x - toScreenX(mNormalizedMax));
                if (distMin < distMax || (distMin == distMax && x < toScreenX(mNormalizedMin))) {
                    mPressedThumb = 1;
                } else {
                    mPressedThumb = 2;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                // The down itself moves the chosen thumb to the touch, so a tap makes it jump
                // there.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless a down picked a thumb.
                if (mPressedThumb != 0) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        double normalized = toNormalizedFromX(x);
        if (mPressedThumb == 1) {
            mNormalizedMin = Math.min(normalized, mNormalizedMax);
        } else {
            mNormalizedMax = Math.max(normalized, mNormalizedMin);
        }
        invalidate();
        if (mListener != null) {
            // The listener is called on every move, not only on release, with both values
            // converted by toValue.
            mListener.onRangeSeekBarValuesChanged(this, toValue(mNormalizedMin), toValue(mNormalizedMax));
        }
    }
}
