package com.seltevo.cotf.icampus.widget.seekbar;

/**
 * One progress change of an IndicatorSeekBar: the new progress (between its min and max) and
 * whether the user made it.
 */
public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public String toString() {
        return "SeekParams{progress=" + progress + ", fromUser=" + fromUser + '}';
    }
}
