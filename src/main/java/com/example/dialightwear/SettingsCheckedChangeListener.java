package com.example.dialightwear;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class SettingsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int index;
    /**
     * For indexes 0–2 the target must be a SettingsActivity; for any other index it must be a
     * Chip. A mismatch throws ClassCastException.
     */
    public final KeyEvent.Callback target;

    public SettingsCheckedChangeListener(KeyEvent.Callback callback, int i) {
        this.index = i;
        this.target = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.index;
        KeyEvent.Callback callback = this.target;
        switch (i) {
            case 0:
                SettingsActivity.x((SettingsActivity) callback, compoundButton, z);
                return;
            case 1:
                SettingsActivity.k((SettingsActivity) callback, compoundButton, z);
                return;
            case 2:
                SettingsActivity.p((SettingsActivity) callback, compoundButton, z);
                return;
            default:
                // The event is forwarded to the Chip's listener in field l; when l is null the
                // change is silently dropped.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = ((Chip) callback).l;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, z);
                    return;
                }
                return;
        }
    }
}
