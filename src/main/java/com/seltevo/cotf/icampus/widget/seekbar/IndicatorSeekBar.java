package com.seltevo.cotf.icampus.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * A SeekBar with a min (any API level), tick texts drawn evenly below the track, and progress
 * reported as min..max through OnSeekChangeListener. Internally the SeekBar runs 0..(max - min).
 */
public class IndicatorSeekBar extends SeekBar {
    private int mMin;
    private int mMax;
    private String[] mTickTexts;
    private Paint mTickTextPaint;
    private int mTickTextHeight;
    private OnSeekChangeListener mListener;
    private SeekParams mSeekParams;
    private boolean mRestoring;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSeekParams = new SeekParams(this);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    mSeekParams.progress = progress + mMin;
                    mSeekParams.fromUser = fromUser;
                    mListener.onSeeking(mSeekParams);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    /**
     * Keeps the current progress value when it still lies in the new range. (On API 26+ this also
     * receives ProgressBar's own setMin call from its constructor.)
     */
    public synchronized void setMin(int min) {
        int progress = getProgress() + mMin;
        mMin = min;
        applyRange(progress);
    }

    @Override
    public synchronized void setMax(int max) {
        int progress = getProgress() + mMin;
        mMax = max;
        applyRange(progress);
    }

    /**
     * progress in min..max; values outside are clamped.
     */
    @Override
    public synchronized void setProgress(int progress) {
        // The saved state holds the internal 0-based value, restored through this method.
        super.setProgress(mRestoring ? progress : progress - mMin);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        mRestoring = true;
        try {
            super.onRestoreInstanceState(state);
        } finally {
            mRestoring = false;
        }
    }

    /**
     * Labels drawn evenly from the start to the end of the track, below it.
     */
    public void customTickTexts(String[] tickTexts) {
        mTickTexts = tickTexts;
        if (mTickTextPaint == null) {
            mTickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTickTextPaint.setColor(Color.GRAY);
            mTickTextPaint.setTextAlign(Paint.Align.CENTER);
            mTickTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                    getResources().getDisplayMetrics()));
            Paint.FontMetricsInt fm = mTickTextPaint.getFontMetricsInt();
            mTickTextHeight = fm.descent - fm.ascent;
            // Room for the labels below the track.
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + mTickTextHeight);
        }
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    private void applyRange(int progress) {
        super.setMax(Math.max(0, mMax - mMin));
        super.setProgress(progress - mMin);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTickTexts == null || mTickTexts.length == 0) {
            return;
        }
        int left = getPaddingLeft();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float baseline = getHeight() - mTickTextPaint.getFontMetricsInt().descent;
        for (int i = 0; i < mTickTexts.length; i++) {
            float x = mTickTexts.length == 1 ? left + width / 2f
                    : left + width * i / (float) (mTickTexts.length - 1);
            canvas.drawText(mTickTexts[i], x, baseline, mTickTextPaint);
        }
    }
}
