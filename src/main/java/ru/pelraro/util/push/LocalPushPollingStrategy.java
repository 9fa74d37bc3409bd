package ru.pelraro.util.push;

import android.content.Context;

import java.util.Collection;

/**
 * Chooses which folders of an account are polled for new mail to notify about.
 */
public interface LocalPushPollingStrategy {

    Collection<Long> getCheckedFolders(Context context, String account);
}
