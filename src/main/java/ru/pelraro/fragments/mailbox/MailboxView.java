/*
 * Callbacks a mailbox screen receives: message content with optional banners, loading state,
 * denied folder access and message load start.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MailMessageContent;

public interface MailboxView {

    void showMailContent(MailMessageContent content, @Nullable BannersContent topFolderBanner, @Nullable BannersContent bottomBanner);

    void setLoading(boolean loading);

    void onFolderAccessDenied();

    void onMessageLoadStarted();
}
