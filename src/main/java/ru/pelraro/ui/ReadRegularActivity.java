/*
 * Read screen whose list fragment is a HeadersAccessorFragment for the opened header's folder id,
 * so the header must not be null.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.HeadersAccessorFragment;
import ru.pelraro.fragments.mailbox.BaseMailItemsFragment;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class ReadRegularActivity extends ReadActivity {
    @Override
    protected BaseMailItemsFragment createFragment(HeaderInfo headerInfo) {
        return HeadersAccessorFragment.newInstance(headerInfo.getFolderId());
    }
}
