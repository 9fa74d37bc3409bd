package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Root of a freshly cleared task: starts the app again from its launch screen and finishes.
 */
public class ClearTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashScreenActivity.class));
        finish();
    }
}
