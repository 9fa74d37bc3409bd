/*
 * Turns advertising content requests into database select commands: interstitials are selected by
 * location, and banners by a composite where clause plus in-memory filters. The banner where
 * clause always restricts by location and, when given, excludes ad ids and categories. The filter
 * always starts with ParallaxImagesFilter for the list size, and a sender regex filter is added
 * only when a sender is given.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.AdIdWhereClause;
import ru.pelraro.mailbox.cmd.database.AdCategoryWhereClause;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.CollectionFilter;
import ru.pelraro.mailbox.cmd.database.CompositeFilter;
import ru.pelraro.mailbox.cmd.database.CompositeWhereClause;
import ru.pelraro.mailbox.cmd.database.LocationWhereClause;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SelectAdvertisingCommandVisitor")
public class SelectAdvertisingCommandVisitor implements AdvertisingContentInfo.Visitor<Command<?, ?>> {
    private static final Log LOG = Log.getLog(SelectAdvertisingCommandVisitor.class);

    private final Context mContext;

    public SelectAdvertisingCommandVisitor(Context context) {
        mContext = context;
    }

    @Override
    public Command<?, ?> visitInterstitial(Advertising.Location location) {
        return new SelectInterstitial(mContext, new LocationWhereClause(location));
    }

    @Override
    public Command<?, ?> visitBanners(Advertising.Location location,
                                      Collection<String> ignoreIds,
                                      Collection<MailItemTransactionCategory> ignoreCategories,
                                      String sender,
                                      Advertising.MailListSize mailListSize) {
        // A null collection skips its clause, while a non-null empty one still adds a clause.
        final CompositeWhereClause whereClause = new CompositeWhereClause(new LocationWhereClause(location));

        if (ignoreIds != null) {
            whereClause.addClause(new AdIdWhereClause(ignoreIds));
        }

        if (ignoreCategories != null) {
            whereClause.addClause(new AdCategoryWhereClause(ignoreCategories));
        }

        // The parallax filter is always present, so banner selection always depends on
        // mailListSize.
        final CompositeFilter filter = CompositeFilter.of(new ParallaxImagesFilter(mailListSize));

        if (sender != null) {
            filter.addFilter(new AdsCollectionFilter(sender));
        }

        return new SelectBannersContent(mContext, whereClause, filter);
    }

    /**
     * Keeps groups whose sender regex matches somewhere in the given sender.
     */
    private static class AdsCollectionFilter implements CollectionFilter<BannersContent> {
        private final String mSender;

        AdsCollectionFilter(String sender) {
            mSender = sender;
        }

        @Override
        public Collection<BannersContent> filterCollection(Collection<BannersContent> collection) {
            final Collection<BannersContent> resultCollection = new ArrayList<>();
            for (BannersContent content : collection) {
                try {
                    final String senderRegex = content.getSenderRegex();
                    // find() accepts a partial match, so a regex such as "shop" matches any sender
                    // containing it; the pattern is compiled again for each group on every call.
                    if (Pattern.compile(senderRegex).matcher(mSender).find()) {
                        resultCollection.add(content);
                    }
                } catch (PatternSyntaxException e) {
                    LOG.w("Cannot compile ads sender pattern " + content.getSenderRegex());
                }
            }
            return resultCollection;
        }
    }
}
