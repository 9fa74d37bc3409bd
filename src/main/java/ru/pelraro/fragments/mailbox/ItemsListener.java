/*
 * Callback that receives the loaded appwall sections as one list.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.AppwallSection;

public interface ItemsListener {
    void onHeadersLoaded(List<AppwallSection> AppwallSection);
}
