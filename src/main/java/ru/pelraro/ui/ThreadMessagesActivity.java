package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.SnackbarUpdater;

/**
 * The thread screen (the VIEW_THREAD action): the messages of the thread the intent names under
 * "thread_representation", in ThreadMessagesFragment. A tapped message opens on its read screen;
 * what comes back from there or from an action's dialog goes to the list.
 */
public class ThreadMessagesActivity extends BaseMailActivity implements SnackbarHost {

    private static final String TAG_THREAD = "thread_messages";

    private SnackbarUpdater mSnackbarUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSnackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), this);
        if (savedInstanceState == null) {
            MailThreadRepresentation representation = getIntent().getParcelableExtra("thread_representation");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ThreadMessagesFragment.newInstance(representation), TAG_THREAD).commit();
        }
    }

    private ThreadMessagesFragment getThreadFragment() {
        return (ThreadMessagesFragment) findFragmentByTag(TAG_THREAD);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        getThreadFragment().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onDialogResult(requestCode, resultCode, data);
        getThreadFragment().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!getThreadFragment().handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The list shows the up arrow (initActionBar): it goes back to the folder.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SnackbarUpdater getSnackbarUpdater() {
        return mSnackbarUpdater;
    }

    @Override
    public View getActiveContentView() {
        return getThreadFragment() == null ? null : getThreadFragment().getView();
    }
}
