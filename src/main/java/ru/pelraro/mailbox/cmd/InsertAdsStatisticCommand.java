/*
 * A two-step command group: the first child reads the stored banners content of one ad location,
 * and the callback turns that content into tracking URLs through the rule, then appends an insert
 * command for them tagged with the action type. The group's result is the insert's result, so it
 * stays unset when the select fails or yields no URL.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.CompositeFilter;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.LocationWhereClause;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;

/**
 * Records one ad action: loads the banners content stored for the location, lets the rule pick
 * the tracking URLs of the action from it and stores them to be called later. Nothing is stored
 * when the rule picks no URL.
 */
public class InsertAdsStatisticCommand extends CommandGroup {

    private final Context mContext;
    private final BaseSelectStatisticRule mRule;
    private final AdsStatistic.ActionType mActionType;

    public InsertAdsStatisticCommand(Context context, Advertising.Location location,
                                     BaseSelectStatisticRule rule, AdsStatistic.ActionType actionType) {
        mContext = context;
        mRule = rule;
        mActionType = actionType;
        addCommand(new SelectBannersContent(context, new LocationWhereClause(location), CompositeFilter.<BannersContent>create()));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        // The child runs first through the base class; its result is inspected afterwards and
        // passed back unchanged.
        T result = super.onExecuteCommand(command, executors);
        if (command instanceof SelectBannersContent && result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse<BannersContent, Long> response = (AsyncDbHandler.CommonResponse<BannersContent, Long>) result;
            List<AdvertisingUrl> urls = new ArrayList<>();
            // A failed response or a null list adds no URLs, which leads to the empty case below.
            if (!response.isFailed() && response.getList() != null) {
                for (BannersContent content : response.getList()) {
                    urls.addAll(mRule.apply(content));
                }
            }
            if (!urls.isEmpty()) {
                addCommand(InsertAdvertisingUrlCommand.create(mContext, urls, mActionType));
            }
        } else if (command instanceof InsertAdvertisingUrlCommand) {
            // Only the insert step sets the group result; the select step's response never becomes
            // the result.
            setResult(result);
        }
        return result;
    }
}
