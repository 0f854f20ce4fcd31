package com.example.dialightwear;

import android.content.DialogInterface;

/**
 * One dialog listener for several SettingsActivity dialogs. Index 0 calls m, 1 calls g, and any
 * other value calls s; the clicked button code is passed on unchanged.
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final SettingsActivity activity;

    public SettingsDialogClickListener(SettingsActivity settingsActivity, int i) {
        this.index = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.index) {
            case 0:
                SettingsActivity.m(this.activity, dialogInterface, i);
                return;
            case 1:
                SettingsActivity.g(this.activity, dialogInterface, i);
                return;
            default:
                SettingsActivity.s(this.activity, dialogInterface, i);
                return;
        }
    }
}
