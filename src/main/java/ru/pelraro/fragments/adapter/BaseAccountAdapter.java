package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Base of the account list adapters: the name an account is shown under (its full name, or the
 * login when it has none).
 */
public abstract class BaseAccountAdapter extends BaseAdapter {

    private final CommonDataManager mDataManager;

    public BaseAccountAdapter(Context context) {
        mDataManager = CommonDataManager.from(context);
    }

    protected String getDisplayName(String login) {
        String fullName = mDataManager.getAccountFullName(login);
        return TextUtils.isEmpty(fullName) ? login : fullName;
    }
}
