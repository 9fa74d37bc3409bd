/*
 * Banner state listener that is also told when the list has been refreshed.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.BannerStateListener;

public interface MailListCallback extends BannerStateListener {
    void onListRefreshed();
}
