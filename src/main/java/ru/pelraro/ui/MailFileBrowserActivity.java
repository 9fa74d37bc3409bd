/*
 * File browser activity with its own open and close transitions that finishes at once when
 * external storage write permission is missing.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.mailbox.content.Permission;

public class MailFileBrowserActivity extends FileBrowserActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
        if (!Permission.WRITE_EXTERNAL_STORAGE.isGranted(this)) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on each pause so the closing transition uses these animations.
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }
}
