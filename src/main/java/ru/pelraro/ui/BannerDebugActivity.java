package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows what is known about an ad banner ("extra_info"). The debug action appears on banners only
 * while the log tag "BannerDebug" is set to DEBUG (adb shell setprop log.tag.BannerDebug DEBUG).
 */
public class BannerDebugActivity extends AppCompatActivity {

    private static final String TAG = "BannerDebug";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        info.setPadding(padding, padding, padding, padding);
        Object extra = getIntent().getExtras() != null ? getIntent().getExtras().get("extra_info") : null;
        info.setText(String.valueOf(extra));
        setContentView(info);
    }
}
