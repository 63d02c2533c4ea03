package com.seltevo.cotf.icampus.widget.seekbar;

/**
 * Progress and touch callbacks of an IndicatorSeekBar.
 */
public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
