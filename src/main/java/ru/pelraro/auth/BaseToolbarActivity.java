/*
 * Base for the login activities. It installs the layout's toolbar as the action bar with an up
 * arrow, and routes both the up arrow and the hardware back key through one hook,
 * findBackPressedCallback. When the hook returns a callback, its matching method runs first and a
 * true result stops the default. Otherwise the up arrow calls onToolbarBackClicked and the back
 * key falls to the platform's handling.
 */
package ru.pelraro.auth;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.my.mail.R;

/**
 * Activity with a toolbar whose back button and the hardware back key are offered first to the
 * current screen's BackPressedCallback.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    /**
     * A screen that handles back itself returns true.
     */
    public interface BackPressedCallback {
        boolean handleToolbarBack();

        boolean handleHardwareBack();
    }

    /**
     * Does nothing when no view holds focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Call this after the content view is set, or the toolbar is not found. Without a toolbar, an
     * action bar that already exists still gets the up arrow.
     */
    protected void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The default null sends both back paths straight to their defaults.
     */
    protected BackPressedCallback findBackPressedCallback() {
        return null;
    }

    protected void onToolbarBackClicked() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            BackPressedCallback callback = findBackPressedCallback();
            if (callback == null || !callback.handleToolbarBack()) {
                onToolbarBackClicked();
            }
            // True is returned whether or not the callback handled it, so the home item never
            // reaches the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        BackPressedCallback callback = findBackPressedCallback();
        if (callback == null || !callback.handleHardwareBack()) {
            super.onBackPressed();
        }
    }
}
