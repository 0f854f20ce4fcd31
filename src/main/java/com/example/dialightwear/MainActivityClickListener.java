package com.example.dialightwear;

import android.view.View;

/**
 * One listener class for several MainActivity views. Index 0 calls f, 1 calls e, 2 calls g, and
 * any other value calls h.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                MainActivity.f(this.activity, view);
                return;
            case 1:
                MainActivity.e(this.activity, view);
                return;
            case 2:
                MainActivity.g(this.activity, view);
                return;
            default:
                MainActivity.h(this.activity, view);
                return;
        }
    }
}
