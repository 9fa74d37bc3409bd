package ru.pelraro.mailbox.content.usecase;

import java.util.List;

import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ObservableContent;

/**
 * Counts unread mail of the current account and of all other accounts, recounted on every message,
 * folder or account change and on a context switch.
 */
public class CalculateCounterUseCase implements ContentObserver, DataManager.ContextChangedListener, UseCase<CalculateCounterUseCase.Listener> {

    private final DataManager mDataManager;
    private final ObservableContent mObservableContent;
    private DataManager.Callback<Listener> mCallback;

    public CalculateCounterUseCase(DataManager dataManager, ObservableContent observableContent) {
        mDataManager = dataManager;
        mObservableContent = observableContent;
    }

    @Override
    public void observe(DataManager.Callback<Listener> callback) {
        mCallback = callback;
        calculate();
        mObservableContent.observe(this);
        mDataManager.addContextChangedListener(this);
    }

    @Override
    public void release() {
        mObservableContent.release(this);
        mDataManager.removeContextChangedListener(this);
    }

    @Override
    public String[] getContentTypes() {
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts"
        };
    }

    @Override
    public void onContentChanged() {
        calculate();
    }

    @Override
    public void onContextChanged(MailboxContext mailboxContext) {
        calculate();
    }

    private void calculate() {
        String current = mDataManager.getActiveLogin();
        int currentUnread = 0;
        int otherUnread = 0;
        List<MailboxProfile> profiles = mDataManager.getAccounts();
        for (MailboxProfile profile : profiles) {
            int unread = mDataManager.getAccountUnreadCount(profile.getLogin());
            if (profile.getLogin().equals(current)) {
                currentUnread = unread;
            } else {
                otherUnread += unread;
            }
        }
        final Counters counters = new Counters(currentUnread, otherUnread);
        mCallback.handle(new DataManager.Call<Listener>() {
            @Override
            public void call(Listener callback) {
                callback.onUpdateCounter(counters);
            }
        });
    }

    public interface Listener {
        void onUpdateCounter(Counters counters);
    }

    /**
     * Unread counts of the current account and of the other accounts together.
     */
    public static class Counters {
        private final int mCurrentAccountUnread;
        private final int mOtherAccountsUnread;

        public Counters(int currentAccountUnread, int otherAccountsUnread) {
            mCurrentAccountUnread = currentAccountUnread;
            mOtherAccountsUnread = otherAccountsUnread;
        }

        public int getCurrentAccountUnread() {
            return mCurrentAccountUnread;
        }

        public int getOtherAccountsUnread() {
            return mOtherAccountsUnread;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Counters)) return false;
            Counters that = (Counters) o;
            return mCurrentAccountUnread == that.mCurrentAccountUnread
                    && mOtherAccountsUnread == that.mOtherAccountsUnread;
        }

        @Override
        public int hashCode() {
            return 31 * mCurrentAccountUnread + mOtherAccountsUnread;
        }

        @Override
        public String toString() {
            return "Counters{current=" + mCurrentAccountUnread + ", other=" + mOtherAccountsUnread + "}";
        }
    }
}
