/*
 * Implements all three SeekBar.OnSeekBarChangeListener callbacks as empty bodies. Being abstract,
 * it must be subclassed to react to anything.
 */
package com.pelsatra.reader.view.listener;

import android.widget.SeekBar;

/**
 * SeekBar listener whose callbacks do nothing, so callers override only the ones they need.
 */
public abstract class SimpleSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
