/*
 * Loads the flex settings, converts them to JSON and asks the user in a non-cancelable dialog
 * whether to upload them. Yes starts the upload through a lazily created SettingsLoader and
 * reports the outcome with a toast on the main thread. No, success and failure each finish the
 * activity.
 */
package ru.pelraro.mailapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import ru.pelraro.flexsettings.FlexSettingsActivity;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;

/**
 * Asks the user to confirm and then uploads the loaded flex settings.
 */
public class ConfigurationSettingsActivity extends FlexSettingsActivity {

    /**
     * Created on first use by getSettingsManager, so onCreate and the dialog callback share one
     * loader.
     */
    private SettingsLoader settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, so the dialog appears again whenever the activity is recreated.
        final String settings = toJson(getSettingsManager().loadFlexSettings());
        applySettings(settings);
    }

    private SettingsLoader getSettingsManager() {
        if (settingsManager == null) {
            // Built from the application context rather than from this activity.
            settingsManager = new SettingsLoader(getApplicationContext());
        }
        return settingsManager;
    }

    @Override
    public void applySettings(final String settings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Because the dialog is not cancelable, back presses and outside taps leave it open; only
        // the two buttons close it.
        builder.setTitle("Do you want to apply settings?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The callback runs on the main thread, where the toasts and finish are
                        // called. The activity stays open until the upload reports back.
                        getSettingsManager().uploadSettings(settings).observe(ThreadSchedulers.mainThread(),
                                new ArbiterCallback() {
                                    @Override
                                    public void onDone(Object result) {
                                        // Only a true result counts as success; any other value
                                        // reports a failure. The activity finishes either way.
                                        if (Boolean.TRUE.equals(result)) {
                                            showSuccess((Boolean) result);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Failed to apply settings.",
                                                    Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    }

                                    public void showSuccess(Boolean result) {
                                        Toast.makeText(getApplicationContext(),"Success. Please restart the application!",
                                                Toast.LENGTH_LONG).show();
                                        // new settings will be applied after the application restart
                                        finish();
                                    }
                                });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        // Shown straight from onCreate, so the question appears as soon as the activity starts.
        AlertDialog alert = builder.create();
        alert.show();
    }

}
