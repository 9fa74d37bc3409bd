package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.view.View;

/**
 * A toolbar's "up" button that acts like the back key of its screen.
 */
public class BackClickListener implements View.OnClickListener {

    private final Activity mActivity;

    public BackClickListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mActivity.onBackPressed();
    }
}
