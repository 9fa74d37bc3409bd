package ru.pelraro.util.push;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.SmartReply;

/**
 * Data the notifications are built from.
 */
public final class Entity {

    private Entity() {
    }

    /**
     * One push with its folder (null while the folder is not loaded yet) and the smart replies
     * stored for its message.
     */
    public static class NotificationData {

        @Nullable
        private final MailBoxFolder mFolder;
        private final NewMailPush mPush;
        private final List<SmartReply> mSmartReplies;

        public NotificationData(@Nullable MailBoxFolder folder, NewMailPush push, List<SmartReply> smartReplies) {
            mFolder = folder;
            mPush = push;
            mSmartReplies = smartReplies;
        }

        @Nullable
        public MailBoxFolder getFolder() {
            return mFolder;
        }

        public NewMailPush getPush() {
            return mPush;
        }

        public List<SmartReply> getSmartReplies() {
            return mSmartReplies;
        }
    }
}
