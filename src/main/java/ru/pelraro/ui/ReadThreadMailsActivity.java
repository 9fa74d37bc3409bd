/*
 * Read screen for the mails of one thread: the list fragment is built from the header's thread id
 * and refreshed when the folder changes. When threads are enabled and the header has more than one
 * mail, openHeader starts a separate thread screen. That intent carries a thread representation
 * built from the header; other headers go to the parent's openHeader.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Parcelable;

import com.my.mail.R;

import java.util.Date;

import ru.pelraro.fragments.mailbox.BaseMailItemsFragment;
import ru.pelraro.fragments.mailbox.ThreadMailsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class ReadThreadMailsActivity extends ReadActivity {

    @Override
    protected BaseMailItemsFragment createFragment(HeaderInfo headerInfo) {
        return ThreadMailsFragment.newInstance(headerInfo.getThreadId());
    }

    @Override
    public void onFolderChanged(MailBoxFolder folder) {
        super.onFolderChanged(folder);
        // Reloads the thread list for the current header after the parent has handled the change.
        getFragment(getCurrentHeaderInfo()).refresh();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Delegates to the folder callbacks without calling the parent implementation.
        getFolderCallbacks().onFolderLoginCancelled(folder);
    }

    @Override
    public void openHeader(HeaderInfo headerInfo) {
        if(BaseSettingsActivity.isThreadsEnabled(this) && hasMultipleMailsInThread(headerInfo)) {
            openThreadActivity(headerInfo, createThreadRepresentation(headerInfo));
        } else {
            super.openHeader(headerInfo);
        }
    }

    public boolean hasMultipleMailsInThread(HeaderInfo headerInfo) {
        if(headerInfo == null) {
            return false;
        }
        // A thread fragment holding more than one mail decides first, and otherwise the header's
        // own flag is used; a null header never counts as a thread.
        if(getThreadFragment() != null && getThreadFragment().getMailsCount() > 1) {
            return true;
        }
        return headerInfo.hasMultipleMessages();
    }


    private MailThreadRepresentation createThreadRepresentation(HeaderInfo headerInfo) {
        MailThread mailThread = new MailThread();
        mailThread.setId(headerInfo.getThreadId());
        mailThread.setAccountName(headerInfo.getAccountName());

        MailThreadRepresentation threadRepresentation = new MailThreadRepresentation();
        threadRepresentation.setMailThread(mailThread);
        threadRepresentation.setFolderId(headerInfo.getFolderId());
        threadRepresentation.setSubject(headerInfo.getSubject());
        threadRepresentation.setFlagged(headerInfo.isFlagged());
        threadRepresentation.setUnread(headerInfo.isNew());
        // Unread mirrors the header's new flag, and the date is built from its time value.
        threadRepresentation.setDate(new Date(headerInfo.getTime()));

        return threadRepresentation;
    }

    private void openThreadActivity(Parcelable selectedMail, Parcelable threadRepresentation) {
        final Intent intent = new Intent(getString(R.string.action_view_thread));
        // CLEAR_TOP brings an existing thread screen in the task forward by clearing activities
        // above it; NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("thread_representation", threadRepresentation);
        intent.putExtra("from_push", true);
        // The selected mail is passed only in two-pane layouts.
        if(SlideStackActivity.hasTwoPanes(getResources())) {
            intent.putExtra("selected_mail", selectedMail);
        }
        ReadThreadMailsActivity.this.startActivity(intent);
    }
}
