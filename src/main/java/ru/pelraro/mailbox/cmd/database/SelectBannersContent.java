package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.BannersContent;

/**
 * Selects the stored banners content matching the params, after the given filter.
 */
public class SelectBannersContent extends SelectAdsContentCommand<BannersContent> {

    public SelectBannersContent(Context context, BannerRequestParams params, CollectionFilter<BannersContent> filter) {
        super(context, BannersContent.class, params, filter);
    }
}
