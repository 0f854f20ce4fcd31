package com.example.dialightwear;

import android.view.View;

/**
 * The index given at construction picks one of fourteen SettingsActivity handlers: 0–12 map to the
 * cases below, and any other value calls y. Renumbering a case sends that view's clicks to a
 * different handler, so the indexes used where listeners are created must follow this table.
 */
public final class SettingsViewClickListener implements View.OnClickListener {
    public final int index;
    public final SettingsActivity activity;

    public SettingsViewClickListener(SettingsActivity settingsActivity, int i) {
        this.index = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                SettingsActivity.j(this.activity, view);
                return;
            case 1:
                SettingsActivity.l(this.activity, view);
                return;
            case 2:
                SettingsActivity.n(this.activity, view);
                return;
            case 3:
                SettingsActivity.u(this.activity, view);
                return;
            case 4:
                SettingsActivity.f(this.activity, view);
                return;
            case 5:
                SettingsActivity.i(this.activity, view);
                return;
            case 6:
                SettingsActivity.r(this.activity, view);
                return;
            case 7:
                SettingsActivity.v(this.activity, view);
                return;
            case 8:
                SettingsActivity.o(this.activity, view);
                return;
            case 9:
                SettingsActivity.q(this.activity, view);
                return;
            case 10:
                SettingsActivity.z(this.activity, view);
                return;
            case 11:
                SettingsActivity.t(this.activity, view);
                return;
            case 12:
                SettingsActivity.h(this.activity, view);
                return;
            default:
                SettingsActivity.y(this.activity, view);
                return;
        }
    }
}
