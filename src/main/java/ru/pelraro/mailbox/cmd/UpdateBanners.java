/*
 * Stores a downloaded banners content in the local database through ORMLite, and on a later update
 * rewrites the stored copy in place. The base command's saveContent and updateContent hooks route
 * here. Each path copies the settings, frequency and sender regex, recreates the statistics,
 * whitelist and mail category rows as new entities linked to the stored root, and then passes the
 * incoming banner list to a ContentMerger. The merger calls back into BannersMergerDelegate, which
 * deletes the stored banners along with their dependent rows and inserts deep copies of the new
 * ones.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsCard;
import ru.pelraro.mailbox.content.AdsCardImage;
import ru.pelraro.mailbox.content.AdsMailCategoryEntity;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsWhitelistEntity;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateBanners")
public class UpdateBanners extends UpdatePubNativeResultCommand {
    /**
     * Maps the generic merger callbacks onto the banner rows of one BannersContent. The extra DAOs
     * let it delete and create the providers, statistics, parallax images, cards and card images
     * under each banner.
     */
    static class BannersMergerDelegate extends DbMergerDelegate {

        private final BannersContent content;
        private final Dao<BannersContent, Long> contentDao;
        private final Dao<AdsStatistic, Integer> statisticDao;
        private final Dao<AdsProvider, Integer> providerDao;
        private final Dao<AdsParallaxImage, Integer> parallaxImageDao;
        private final Dao<AdsCard, Integer> cardDao;
        private final Dao<AdsCardImage, Integer> cardImageDao;

        public BannersMergerDelegate(BannersContent content, Dao<BannersContent,
                Long> contentDao, Dao<AdvertisingBanner, Integer> dao,
                                     Dao<AdsStatistic, Integer> statisticDao,
                                     Dao<AdsProvider, Integer> providerDao,
                                     Dao<AdsParallaxImage, Integer> parallaxImageDao,
                                     Dao<AdsCard, Integer> cardDao,
                                     Dao<AdsCardImage, Integer> cardImageDao) {
            super(dao);
            this.contentDao = contentDao;
            this.statisticDao = statisticDao;
            this.content = content;
            this.providerDao = providerDao;
            this.parallaxImageDao = parallaxImageDao;
            this.cardDao = cardDao;
            this.cardImageDao = cardImageDao;
        }

        @Override
        protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder builder, Identifier first,
                                                               Identifier last, List entities) throws SQLException {
            return buildRangeQuery(builder, (AdvertisingBanner) first, (AdvertisingBanner) last, entities);
        }

        /**
         * The first, last and entities arguments are ignored. The range is always every banner of
         * this content in ascending id order, so the merger compares against the full stored set.
         */
        protected PreparedQuery<AdvertisingBanner> buildRangeQuery(QueryBuilder<AdvertisingBanner, Integer> builder,
                                                                   AdvertisingBanner first, AdvertisingBanner last, List<AdvertisingBanner> entities) throws SQLException {
            return builder.orderBy("id", true)
                    .where().eq("content", content).prepare();
        }

        @Override
        public boolean hasElement(Identifier identifier) {
            return containsBanner((AdvertisingBanner) identifier);
        }

        @Override
        public void mapFrom(Object oldItem, Object newItem) {
            mapBanner((AdvertisingBanner)oldItem, (AdvertisingBanner)newItem);
        }

        @Override
        public void onElementChanged(Identifier identifier, Identifier identifier2, int index) {
            onBannerChanged((AdvertisingBanner)identifier, (AdvertisingBanner)identifier2, index);
        }

        @Override
        public int removeTop(Identifier identifier) {
            return removeBannerChunk((AdvertisingBanner) identifier);
        }

        @Override
        public int removeBottom(Identifier first) {
            return skipBottomRemoval((AdvertisingBanner) first);
        }

        @Override
        public void onElementAdded(Identifier identifier, int pos) {
            onBannerAdded((AdvertisingBanner)identifier, pos);
        }

        /**
         * Reports every banner as already present, whatever its fields.
         */
        public boolean containsBanner(AdvertisingBanner banner) {
            return true;
        }

        @Override
        public ContentMerger.Range getRangeType() {
            return ContentMerger.Range.ENTITY;
        }

        public void onBannerChanged(AdvertisingBanner oldItem, AdvertisingBanner newItem, int index) {
            super.onElementChanged(oldItem, newItem, index);
        }

        /**
         * Calls mapFrom on the new banner with the old banner as the source, the same (source,
         * target) argument order used for every copy in this class.
         */
        public void mapBanner(AdvertisingBanner banner, AdvertisingBanner partedBanner) {
            partedBanner.mapFrom(banner, partedBanner);
        }

        /**
         * Removes nothing and returns zero, so bottom removal never changes the stored rows or the
         * removed counter.
         */
        public int skipBottomRemoval(AdvertisingBanner first) {
            return 0;
        }

        // Drops all banners of this content together with their dependent rows.
        public int removeBannerChunk(AdvertisingBanner last) {
            int totalDeleted = 0;
            try {
                // The argument is ignored. Every banner of this content is loaded, and the rows
                // beneath each banner are collected so each table can be cleared in one batch.
                List<AdvertisingBanner> entities = getDao().queryBuilder()
                        .orderBy("id", true)
                        .where()
                        .eq("content", content).query();
                List<AdsStatistic> statisticEntities = new ArrayList<AdsStatistic>();
                List<AdsProvider> providerEntities = new ArrayList<AdsProvider>();
                List<AdsParallaxImage> parallaxImageEntities = new ArrayList<AdsParallaxImage>();
                List<AdsCard> cardDbEntities = new ArrayList<AdsCard>();
                List<AdsCardImage> cardImageDbEntities = new ArrayList<AdsCardImage>();
                for (AdvertisingBanner e : entities) {
                    providerEntities.addAll(e.getAdsProviders());
                    statisticEntities.addAll(e.getStatistics());
                    for (AdsProvider p : e.getAdsProviders()) {
                        statisticEntities.addAll(p.getStatistics());
                        parallaxImageEntities.addAll(p.getParallaxImages());
                        cardDbEntities.addAll(p.getCards());

                        for (AdsCard c : p.getCards()) {
                            // A card holds a single card image object, which is why this uses add
                            // rather than addAll.
                            cardImageDbEntities.add(c.getCardImages());
                            statisticEntities.addAll(c.getStatistics());
                        }
                    }
                }
                // Dependent rows are deleted before the banners, and the content is refreshed
                // afterwards so the in-memory object is reloaded from the database.
                statisticDao.delete(statisticEntities);
                providerDao.delete(providerEntities);
                parallaxImageDao.delete(parallaxImageEntities);
                cardDao.delete(cardDbEntities);
                cardImageDao.delete(cardImageDbEntities);
                int provisionalDeleted = getDao().delete(entities);

                contentDao.refresh(content);
                // Only banner rows are counted: 3 banners with 2 providers each return 3, not 9.
                // If any delete throws, the exception is logged and 0 is returned, and batches
                // already deleted are not restored.
                totalDeleted += provisionalDeleted;
            } catch (SQLException e) {
                log.e("error", e);
            }
            log.d(totalDeleted + " items removed after chunk");
            // Adds to the counter inherited from the base delegate, so the total builds up over
            // repeated calls.
            mRemoved += totalDeleted;
            return totalDeleted;
        }

        /**
         * Stores a fresh banner rather than the incoming object. The copy is linked to this
         * content and added to its collection before createOrUpdate. Its statistics and providers
         * are then copied beneath it.
         */
        public void onBannerAdded(AdvertisingBanner banner, int pos) {
            try {
                AdvertisingBanner newItem = new AdvertisingBanner();
                newItem.mapFrom(banner, newItem);
                Collection<AdvertisingBanner> banners = content.getBanners();
                newItem.setBannersContent(content);
                banners.add(newItem);
                getDao().createOrUpdate(newItem);
                saveBannerStatistics(newItem, banner.getStatistics());
                saveBannerProviders(newItem, banner.getAdsProviders());
                mAdded++;
            } catch (SQLException e) {
                // Unlike removal, a database failure here is rethrown unchecked out of the
                // callback instead of being logged.
                throw new IllegalStateException("Can't update element", e);
            }
        }

        private void saveBannerStatistics(AdvertisingBanner newItem,
                                          Collection<AdsStatistic> statistic) throws SQLException {
            Collection<AdsStatistic> list = new ArrayList<AdsStatistic>();
            // Each statistic is copied, linked to the new banner and written, and the new banner
            // ends up holding the copies rather than the originals.
            for (AdsStatistic s : statistic) {
                AdsStatistic newStat = copyStatistic(s);
                newStat.setBanner(newItem);
                list.add(newStat);
                statisticDao.createOrUpdate(newStat);
            }
            newItem.setStatistics(list);
        }

        private void saveBannerProviders(AdvertisingBanner newItem,
                                         Collection<AdsProvider> providers) throws SQLException {
            Collection<AdsProvider> list = new ArrayList<AdsProvider>();
            // Each provider is written before the statistics, parallax images and cards that point
            // at it. Each card is likewise written before its image and statistics.
            for (AdsProvider p : providers) {
                AdsProvider newProvider = new AdsProvider();
                newProvider.mapFrom(p, newProvider);
                newProvider.setBanner(newItem);
                providerDao.createOrUpdate(newProvider);
                list.add(newProvider);

                Collection<AdsStatistic> statList = new ArrayList<AdsStatistic>();
                for (AdsStatistic statistic : p.getStatistics()) {
                    AdsStatistic newStat = copyStatistic(statistic);
                    newStat.setAdsProvider(newProvider);
                    statList.add(newStat);
                    statisticDao.createOrUpdate(newStat);
                }
                newProvider.setStatistics(statList);

                ArrayList<AdsParallaxImage> imageList = new ArrayList<AdsParallaxImage>();
                for (AdsParallaxImage parallaxImage : p.getParallaxImages()) {
                    AdsParallaxImage newParallaxImage = copyParallaxImage(parallaxImage);
                    newParallaxImage.setAdsProvider(newProvider);
                    imageList.add(newParallaxImage);
                    parallaxImageDao.createOrUpdate(newParallaxImage);
                }
                newProvider.setParallaxImages(imageList);

                Collection<AdsCard> cardList = new ArrayList<AdsCard>();
                for (AdsCard card : p.getCards()) {
                    AdsCard newCard = copyCard(card);
                    newCard.setAdsProvider(newProvider);
                    cardDao.createOrUpdate(newCard);
                    cardList.add(newCard);

                    // A card has exactly one image. It is copied and linked both ways: the image
                    // points at the card, and the card holds the image.
                    AdsCardImage cardImage = copyCardImage(card.getCardImages());
                    cardImage.setAdsCard(newCard);
                    newCard.setCardImages(cardImage);
                    cardImageDao.createOrUpdate(cardImage);

                    Collection<AdsStatistic> cardStatList = new ArrayList<AdsStatistic>();
                    for (AdsStatistic statistic : card.getStatistics()) {
                        AdsStatistic newStat = copyStatistic(statistic);
                        newStat.setAdsCard(newCard);
                        cardStatList.add(newStat);
                        statisticDao.createOrUpdate(newStat);
                    }
                    newCard.setStatistics(cardStatList);
                    // The card image and the card are written a second time, after their links and
                    // statistics are set, so the stored rows match the final objects.
                    cardImageDao.createOrUpdate(cardImage);
                    cardDao.createOrUpdate(newCard);
                }
                newProvider.setCards(cardList);
            }
            newItem.setAdsProviders(list);
        }

        @NonNull
        private AdsStatistic copyStatistic(AdsStatistic s) {
            AdsStatistic newStat = new AdsStatistic();
            newStat.mapFrom(s, newStat);
            return newStat;
        }

        @NonNull
        private AdsParallaxImage copyParallaxImage(AdsParallaxImage p) {
            AdsParallaxImage newParallaxImage = new AdsParallaxImage();
            newParallaxImage.mapFrom(p, newParallaxImage);
            return newParallaxImage;
        }

        @NonNull
        private AdsCard copyCard(AdsCard card) {
            AdsCard newCard = new AdsCard();
            newCard.mapFrom(card, newCard);
            return newCard;
        }

        @NonNull
        private AdsCardImage copyCardImage(AdsCardImage cardImage) {
            AdsCardImage newCardImage = new AdsCardImage();
            newCardImage.mapFrom(cardImage, newCardImage);
            return newCardImage;
        }
    }

    /**
     * A merger for banners keyed by Long that gets its database callbacks from the delegate passed
     * in.
     */
    static class BannerContentMerger extends ContentMerger<Long, AdvertisingBanner> {

        public BannerContentMerger(ContentMergerDelegate<Long, AdvertisingBanner> delegate) {
            super(true, true, delegate);
        }

    }
    private static final Log log = Log.getLog(UpdateBanners.class);

    public UpdateBanners(Context context, BannersContent params) {
        super(context, params);
    }

    /**
     * Overridable factory whose result createContent hands to the base command as its new content
     * object.
     */
    protected BannersContent createBannersContent() {
        return new BannersContent();
    }

    @Override
    protected AdvertisingContent createContent() {
        return createBannersContent();
    }

    /**
     * Runs on first storage, in this order: settings, then frequency and sender regex, then the
     * base save, then the child collections, and last the banner merge. The children and banners
     * are copied from getParams(), not from bannersRoot.
     */
    protected void saveBanners(Dao<BannersContent, Long> dao,
                               BannersContent bannersRoot) throws SQLException {

        prepareSettings(bannersRoot);

        bannersRoot.setFrequency(((BannersContent) getParams()).getFrequency());
        bannersRoot.setSenderRegex(((BannersContent) getParams()).getSenderRegex());

        super.saveContent(dao, bannersRoot);

        copyStatistics(bannersRoot);

        copyWhitelist(bannersRoot);

        copyMailCategories(bannersRoot);

        Dao<AdvertisingBanner, Integer> bannerDao = getDao(AdvertisingBanner.class);

        mergeBanners(bannersRoot, bannerDao, dao);
    }

    /**
     * A new settings row is always created for a new content, instead of reusing the incoming
     * settings object.
     */
    private void prepareSettings(BannersContent bannersRoot) throws SQLException {
        AdvertisingSettingsImpl bannerSettings = new AdvertisingSettingsImpl();

        bannersRoot.setAdvertisingSettings(bannerSettings);

        saveSettings(bannersRoot, bannerSettings, ((BannersContent) getParams()).getSettings());
    }

    /**
     * Links the saved settings to the root, copies the loaded values into it, and writes it.
     * createOrUpdate inserts the row or updates it, depending on whether it already exists.
     */
    private void saveSettings(BannersContent bannersRoot, AdvertisingSettingsImpl savedBannerSettings,
                              AdvertisingSettingsImpl loadedBannerSettings) throws SQLException {
        savedBannerSettings.setBannersContent(bannersRoot);

        savedBannerSettings.mapFrom(loadedBannerSettings, savedBannerSettings);

        Dao<AdvertisingSettingsImpl, Integer> dao = getDao(AdvertisingSettingsImpl.class);

        dao.createOrUpdate(savedBannerSettings);
    }

    private void copyStatistics(BannersContent bannersRoot) throws SQLException {
        // Builds the root's statistics from copies of the params statistics, with the list sized
        // to match. An empty params collection gives an empty list.
        Collection<AdsStatistic> list = new ArrayList<AdsStatistic>(((BannersContent) getParams()).getStatistics().size());
        for (AdsStatistic o : ((BannersContent) getParams()).getStatistics()) {
            AdsStatistic newItem = new AdsStatistic();
            list.add(newItem);
            saveStatistic(bannersRoot, o, newItem);
        }
        bannersRoot.setStatistics(list);
    }

    private void saveStatistic(BannersContent bannersRoot, AdsStatistic o,
                               AdsStatistic newItem) throws SQLException {
        newItem.setBannersContent(bannersRoot);

        newItem.mapFrom(o, newItem);

        Dao<AdsStatistic, Integer> dao = getDao(AdsStatistic.class);

        dao.createOrUpdate(newItem);
    }

    private void copyWhitelist(BannersContent bannersRoot) throws SQLException {
        // Same copy pattern as copyStatistics, applied to whitelist entries.
        Collection<AdsWhitelistEntity> list = new ArrayList<AdsWhitelistEntity>(((BannersContent) getParams()).getWhitelist().size());
        for (AdsWhitelistEntity o : ((BannersContent) getParams()).getWhitelist()) {
            AdsWhitelistEntity newItem = new AdsWhitelistEntity();
            list.add(newItem);
            saveWhitelistEntity(bannersRoot, o, newItem);
        }
        bannersRoot.setWhitelist(list);
    }

    private void saveWhitelistEntity(BannersContent bannersRoot, AdsWhitelistEntity o,
                                     AdsWhitelistEntity newItem) throws SQLException {
        newItem.setBannersContent(bannersRoot);

        newItem.mapFrom(o, newItem);

        Dao<AdsWhitelistEntity, Integer> dao = getDao(AdsWhitelistEntity.class);

        dao.createOrUpdate(newItem);
    }

    private void copyMailCategories(BannersContent bannersRoot) throws SQLException {
        // Same copy pattern as copyStatistics, applied to mail categories.
        Collection<AdsMailCategoryEntity> list = new ArrayList<AdsMailCategoryEntity>(
                ((BannersContent) getParams()).getMailCategories().size());
        for (AdsMailCategoryEntity o : ((BannersContent) getParams()).getMailCategories()) {
            AdsMailCategoryEntity newItem = new AdsMailCategoryEntity();
            list.add(newItem);
            saveMailCategory(bannersRoot, o, newItem);
        }
        bannersRoot.setMailCategories(list);
    }

    private void saveMailCategory(BannersContent bannersRoot, AdsMailCategoryEntity o,
                                  AdsMailCategoryEntity newItem) throws SQLException {
        newItem.setBannersContent(bannersRoot);

        newItem.mapFrom(o, newItem);

        Dao<AdsMailCategoryEntity, Integer> dao = getDao(AdsMailCategoryEntity.class);

        dao.createOrUpdate(newItem);
    }

    private boolean mergeBanners(BannersContent bannersRoot,
                                 Dao<AdvertisingBanner, Integer> bannerDao, Dao<BannersContent, Long> dao) {
        ContentMerger<Long, AdvertisingBanner> band = createBannerMerger(bannersRoot, bannerDao, dao);

        // The params banners are copied into a new list before merging. The merge result is
        // returned, but both callers ignore it.
        List<AdvertisingBanner> bannerList = new ArrayList<AdvertisingBanner>(((BannersContent) getParams()).getBanners());

        return band.merge(bannerList);
    }

    protected ContentMerger<Long, AdvertisingBanner> createBannerMerger(BannersContent bannersRoot,
                                                                        Dao<AdvertisingBanner, Integer> bannerDao, Dao<BannersContent, Long> dao) {
        Dao<AdsStatistic, Integer> statisticDao = getDao(AdsStatistic.class);
        Dao<AdsProvider, Integer> providerDao = getDao(AdsProvider.class);
        Dao<AdsParallaxImage, Integer> parallaxImageDao = getDao(AdsParallaxImage.class);
        Dao<AdsCardImage, Integer> cardImageDao = getDao(AdsCardImage.class);
        Dao<AdsCard, Integer> cardDao = getDao(AdsCard.class);
        BannersMergerDelegate band = new BannersMergerDelegate(bannersRoot,
                dao, bannerDao, statisticDao, providerDao, parallaxImageDao, cardDao, cardImageDao);
        return new BannerContentMerger(band);
    }

    protected void updateBanners(Dao<BannersContent, Long> dao,
                                 BannersContent original, BannersContent newValue)
            throws SQLException {
        // For content that is already stored: the existing settings row is overwritten with the
        // new values before frequency, sender regex and the base update are applied.
        saveSettings(original, original.getSettings(), newValue.getSettings());

        original.setFrequency(newValue.getFrequency());
        original.setSenderRegex(newValue.getSenderRegex());

        super.updateContent(dao, original, newValue);

        // Old statistics, whitelist and mail category rows are deleted before copies are made. The
        // replacements come from the command's params, not from newValue.
        Collection<AdsStatistic> list = original.getStatistics();
        Dao<AdsStatistic, Integer> statisticDao = getDao(AdsStatistic.class);
        statisticDao.delete(list);

        Dao<AdsWhitelistEntity, Integer> whitelistDao = getDao(AdsWhitelistEntity.class);
        whitelistDao.delete(original.getWhitelist());

        Dao<AdsMailCategoryEntity, Integer> mailcategoryDao = getDao(AdsMailCategoryEntity.class);
        mailcategoryDao.delete(original.getMailCategories());

        copyStatistics(original);

        copyWhitelist(original);

        copyMailCategories(original);

        // Banners are merged last, after the content row and its direct children have been
        // rewritten.
        mergeBanners(original, getDao(AdvertisingBanner.class), dao);
    }

    @Override
    protected void saveContent(Dao contentDao, AdvertisingContent newValue) throws SQLException {
        // The base command calls this on first storage, and the cast requires a BannersContent.
        this.saveBanners(contentDao, ((BannersContent) newValue));
    }

    @Override
    protected void updateContent(Dao contentDao, AdvertisingContent original, AdvertisingContent newContent) throws SQLException {
        this.updateBanners(contentDao, (BannersContent) original, (BannersContent)newContent);
    }
}
