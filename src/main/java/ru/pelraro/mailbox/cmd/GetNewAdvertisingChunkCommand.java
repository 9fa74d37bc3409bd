/*
 * Fetches advertising content for one location and type. It uses parameters and content stored in
 * the database while they are fresh, and asks the ads server otherwise. Each finished subcommand
 * is turned into the next one in onExecuteCommand: after GetAdParamsCommand come the distributor
 * ids, then the stored ads parameters. Fresh parameters lead to a local select, and missing or
 * expired ones lead to a server request whose content replaces the stored banners and parameters.
 * Merged items matching the requested type and location collect in chunks. The final parameter
 * update then sets OK with the filtered chunks, or an error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.ClearAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.ClearBannersContentCommand;
import ru.pelraro.mailbox.cmd.database.CollectionFilter;
import ru.pelraro.mailbox.cmd.database.CompositeFilter;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.LocationWhereClause;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.cmd.database.TypeFilter;
import ru.pelraro.mailbox.cmd.database.UpdateAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RbAdsRequest;
import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.impl.ParallaxImagesFilter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetNewAdvertisingChunkCmd")
public class GetNewAdvertisingChunkCommand extends CommandGroup {

    private static final Log log = Log.getLog(GetNewAdvertisingChunkCommand.class);
    /**
     * 1000 ms, used to turn a TTL in seconds into milliseconds.
     */
    private static final long secondMillis = TimeUnit.SECONDS.toMillis(1);

    private final Context context;
    /**
     * Merged content of the requested type and location. An OK result needs this to be non-empty.
     */
    private List<AdvertisingContent> chunks = new ArrayList<>();
    private final AdvertisingContentInfo info;
    /**
     * Built from info in the constructor and applied only to banner results.
     */
    private final CompositeFilter<BannersContent> filter = CompositeFilter.create();

    public GetNewAdvertisingChunkCommand(Context context, AdvertisingContentInfo info) {
        this.context = context;
        this.info = info;

        // The info's visitor picks the filter: a parallax image filter for banners, or a type
        // filter for interstitials.
        filter.addFilter(info.acceptVisitor(new AdvertisingFilterVisitor()));
        CommandRegistrar registrar = new CommandRegistrar();
        registrar.addContextCommand(this, context);
    }

    public GetNewAdvertisingChunkCommand(Context context) {
        // Defaults to banners for the folder location.
        this(context, new BannersAdvertisingContentInfo(Advertising.Location.FOLDER));
    }

    private boolean isExpired(long expiration, long lastUpdated) {
        // Example: a TTL of 60 with a last refresh at 1,000,000 ms expires once the clock passes
        // 1,060,000 ms. The test is strict, so that exact moment still counts as fresh.
        return lastUpdated + expiration * secondMillis < System.currentTimeMillis();
    }

    private boolean isParamsExpired(AdvertisingParameters params) {
        return isExpired(params.getTtl(), params.getLastRefresh());
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandExecutors pools) {
        T result = super.onExecuteCommand(cmd, pools);
        log.i("Params location: " + info.getLocation());
        log.i("Params type: " + info.getType());
        // The dispatch below still runs after a cancellation. A handler that sets a result in the
        // same call replaces CANCELLED.
        if (cmd.isCancelled()) {
            log.i("Command is cancelled!");
            setResult(new CommandStatus.CANCELLED<>());
        }
        // The result of GetAdParamsCommand is not inspected; its completion alone leads to the
        // distributor-id step.
        if (cmd instanceof GetAdParamsCommand) {
            log.i("cmd is GetAdParamsCmd");
            addCommand(new GetAppsFlyerParamsCommand(context));
        } else if (cmd instanceof GetAppsFlyerParamsCommand && result != null) {
            log.i("cmd is GetAppsFlyerParamsCommand");
            addCommand(new GetAdsParametersCommand(context));
        } else if (cmd instanceof GetAdsParametersCommand) {
            log.i("cmd is GetAdsParametersCommand");
            handleParamsResponse(result);
        } else if (cmd instanceof SelectAdsContentCommand) {
            log.i("cmd is SelectAdsContentCommand");
            handleSelectResult(result);
        } else if (cmd instanceof RbAdsRequest && result != null) {
            log.i("cmd is RbAdsRequest and result != null");
            handleRbResponse(result);
        } else if (cmd instanceof UpdatePubNativeResultCommand
                && DatabaseCommand.statusOK(result)) {
            log.i("cmd is UpdatePubNativeResultCommand and DatabaseCommandBase.statusOK");
            handleMergeResult((AsyncDbHandler.CommonResponse<AdvertisingContent<?>, Integer>) result);
        } else if (cmd instanceof UpdateAdsParametersCommand) {
            log.i("cmd is UpdateAdsParametersCommand");
            handleUpdateParamsResult((UpdateAdsParametersCommand) cmd);
        } else if (cmd instanceof ClearAdsContentCommand) {
            logClearResult((ClearAdsContentCommand) cmd);
        }
        return result;
    }

    private void logClearResult(ClearAdsContentCommand cmd) {
        log.d("ClearAdsContentCommand database cmd completed Cmd = " + cmd);
    }

    private void handleMergeResult(AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer> response) {
        if (DatabaseCommand.statusOK(response)) {
            log.d("onMergeComplete database status ok");
            AdvertisingContent<?> content = response.getItem();
            // Items of another type or location are still stored but are not collected, so they do
            // not count towards the result.
            if (content != null && matchesInfo(content)) {
                log.d("onMergeComplete set result ok");
                chunks.add(content);
            }
        }
    }

    private void handleUpdateParamsResult(UpdateAdsParametersCommand cmd) {
        // OK needs both a successful parameter update and at least one collected chunk. It pairs
        // the filtered chunks with the stored parameters item, and any other case sets an error
        // wrapping the update's result.
        if (DatabaseCommand.statusOK(cmd.getResult()) && !chunks.isEmpty()) {
            log.i("onUpdateAdsParametersCompleted success");
            setResult(new CommandStatus.OK<ServerAdsContent>(new ServerAdsContent(filterBanners(chunks), cmd.getResult().getItem())));
        } else {
            log.i("onUpdateAdsParametersCompleted failed");
            setResult(new CommandStatus.ERROR<>(cmd.getResult()));
        }
    }

    private List<AdvertisingContent> filterBanners(List<AdvertisingContent> list) {
        // Only banner requests are filtered; interstitials pass through unchanged. The raw casts
        // let the banner filter run over the AdvertisingContent list.
        if (info.getType() == Advertising.Type.BANNERS) {
            return (List<AdvertisingContent>) filter.filterCollection((Collection) list);
        }

        return list;
    }

    private boolean matchesInfo(AdvertisingContent<?> content) {
        return content.getType() == info.getType() && content.getLocation() == info.getLocation();
    }

    private <T> void handleRbResponse(T result) {
        if (CommandStatusHelper.statusOK(result)) {
            log.i("RbAdsRequest success executed. Add SelectAdsContentCommand");
            ServerAdsContent adsContent = (ServerAdsContent) ((CommandStatus.OK) result).getData();
            addBannerCommands(adsContent);
        } else if (result instanceof MailCommandStatus.BANNERS_NOT_FOUND) {
            ServerAdsContent adsContent = (ServerAdsContent) ((MailCommandStatus.BANNERS_NOT_FOUND) result).getData();
            addBannerCommands(adsContent);
        } else if (result instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
            log.i("Start ClearAdsContentCommand");
            addCommand(new ClearAdsContentCommand(context));
            setResult(result);
        } else {
            log.i("Server command is not ok");
            // Any other status becomes the group result as it is.
            setResult(result);
        }
    }

    private <T> void handleParamsResponse(T result) {
        if (DatabaseCommand.statusOK(result)) {
            AdvertisingParameters params = ((AsyncDbHandler.CommonResponse<AdvertisingParameters, ?>) result).getItem();
            log.i("AdvertisingParameters = " + params + " on ads parameters received");
            // Missing or expired parameters go to the server. Fresh ones select stored content
            // through the visitor matching info's type. A failed parameter read adds no command.
            if (params == null || isParamsExpired(params)) {
                requestRbAds();
            } else {
                log.i("AdvertisingParameters = " + params.toString());
                addCommand(info.acceptVisitor(new AdvertisingSelectorVisitor(context)));
            }
        }
    }

    private <T> void handleSelectResult(T result) {
        if (DatabaseCommand.statusOK(result)) {
            log.i("onSelectComplete database ok");
            AdvertisingContent<?> item = (AdvertisingContent<?>) ((AsyncDbHandler.CommonResponse<?, ?>) result).getItem();
            // A stored item means the server is not asked, and the group ends with NOT_EXECUTED.
            // An OK select with no item adds nothing further.
            if (item != null) {
                log.i("onSelectComplete setResult not executed");
                setResult(new CommandStatus.NOT_EXECUTED<Object>());
            }
        } else {
            log.i("onSelectComplete database is not ok");
            // The clear is queued ahead of the server request, whose reply is handled in
            // handleRbResponse.
            addCommand(new ClearAdsContentCommand(context));
            requestRbAds();
        }
    }
    private void requestRbAds() {
        log.i("addRbAdsRequestCommand");

        RbParams.Default params = RbParams.Default.fromBuyerUid(
                context,
                com.facebook.ads.f.a(context)
        );
        addCommand(new RbAdsRequest(context, params));
    }

    private void addBannerCommands(ServerAdsContent result) {
        Collection<AdvertisingContent> list = result.getAdvertisingContents();
        // Stored content for the four listed locations is cleared first. Each item then gets an
        // update command, and the parameters update is queued last, so its result decides the
        // final status.
        addCommand(new ClearBannersContentCommand(context, new ClearBannersContentCommand.Params(
                Advertising.Location.MSG_BODY, Advertising.Location.MESSAGEBELOW, Advertising.Location.MESSAGE, Advertising.Location.FOLDER
        )));
        for (AdvertisingContent<?> content : list) {
            addCommand(createUpdateCommand(content));
        }
        addCommand(new UpdateAdsParametersCommand(context, result.getParameters()));
    }

    private UpdatePubNativeResultCommand<?> createUpdateCommand(AdvertisingContent<?> content) {
        // Only Interstitial and BannersContent are supported. Any other content throws
        // IllegalArgumentException while the commands are being queued.
        if (content instanceof Interstitial) {
            return new UpdateInterstitials(context, (Interstitial) content);
        }
        if (content instanceof BannersContent) {
            return new UpdateBanners(context, (BannersContent) content);
        }
        throw new IllegalArgumentException("unknown type of advertising content " + content);
    }

    @Override
    protected void setResult(Object result) {
        // Null is ignored, so a handler passing a null server result keeps whatever result was set
        // before.
        if (result != null) {
            super.setResult(result);
        }
    }

    /**
     * Turns the content info into the filter applied to banner results. Only the list size is
     * used, and the location, categories and locale are ignored.
     */
    public static class AdvertisingFilterVisitor implements AdvertisingContentInfo.Visitor<CollectionFilter<BannersContent>> {
        @Override
        public CollectionFilter<BannersContent> visitBanners(Advertising.Location location,
                                   Collection cachedCategory,
                                   Collection disabledCategories, String locale,
                                   Advertising.MailListSize listSize) {
            return createBannerFilter(location, cachedCategory, disabledCategories, locale, listSize);
        }

        @Override
        public CollectionFilter<BannersContent> visitInterstitial(Advertising.Location location) {
            return createInterstitialFilter(location);
        }

        public CollectionFilter<BannersContent> createInterstitialFilter(Advertising.Location location) {
            return new TypeFilter<>(BannersContent.class);
        }

        public CollectionFilter<BannersContent>  createBannerFilter(Advertising.Location location,
                                                                    Collection<String> cachedCategory,
                                                                    Collection<MailItemTransactionCategory> disabledCategories,
                                                                    String locale, Advertising.MailListSize listSize) {
            return new ParallaxImagesFilter(listSize);
        }
    }

    /**
     * Turns the content info into the select command for stored content at its location. Banner
     * selects also take a parallax image filter for the list size, and categories and locale are
     * not used.
     */
    public static class AdvertisingSelectorVisitor implements AdvertisingContentInfo.Visitor<Command<?, ?>> {

        private final Context context;

        public AdvertisingSelectorVisitor(Context context) {
            this.context = context;
        }

        @Override
        public Command<?, ?> visitBanners(Advertising.Location location, Collection cachedCategories,
                                          Collection disabledCategories, String locale, Advertising.MailListSize listSize) {
            return createBannersSelect(location, cachedCategories, disabledCategories, locale, listSize);
        }

        @Override
        public Command<?, ?> visitInterstitial(Advertising.Location location) {
            return createInterstitialSelect(location);
        }

        public Command<?, ?> createInterstitialSelect(Advertising.Location location) {
            return new SelectInterstitial(context, new LocationWhereClause(location));
        }

        public Command<?, ?> createBannersSelect(Advertising.Location location, Collection<String> cachedCategories,
                                                 Collection<MailItemTransactionCategory> disabledCategories, String locale, Advertising.MailListSize listSize) {
            return new SelectBannersContent(context, new LocationWhereClause(location), new ParallaxImagesFilter(listSize));
        }
    }
}
