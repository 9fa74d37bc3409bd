package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.HeadersAccessorFragment;
import ru.pelraro.fragments.mailbox.MailItemsFragment2;
import ru.pelraro.mailbox.content.header.HeaderInfo;

public class ReadRegularActivity extends ReadActivity {
    @Override
    protected MailItemsFragment2 createFragment(HeaderInfo headerInfo) {
        return HeadersAccessorFragment.newInstance(headerInfo.getFolderId());
    }
}
