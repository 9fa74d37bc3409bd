/*
 * Stores an interstitial advertisement, with its statistics and providers, through ORMLite. The
 * base command's saveContent and updateContent hooks route to saveInterstitial and
 * updateInterstitial. Both persist the interstitial itself through the base implementation and
 * then write fresh copies of the statistics and providers taken from the command's params. An
 * update first deletes every statistic and provider attached to the stored interstitial, including
 * each provider's statistics, so only the new copies stay attached.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.Interstitial;

public class UpdateInterstitials extends UpdatePubNativeResultCommand {

    @Override
    protected void saveContent(Dao contentDao, AdvertisingContent newValue) throws SQLException {
        saveInterstitial(contentDao, (Interstitial) newValue);
    }

    @Override
    protected void updateContent(Dao contentDao, AdvertisingContent original,
                                 AdvertisingContent newContent) throws SQLException {
        updateInterstitial(contentDao, (Interstitial) original, (Interstitial) newContent);
    }

    protected Interstitial createInterstitial() {
        return new Interstitial();
    }

    @Override
    protected AdvertisingContent createContent() {
        return createInterstitial();
    }

    public UpdateInterstitials(Context context, @NonNull Interstitial note) {
        super(context, note);
    }

    protected void saveInterstitial(Dao<Interstitial, Long> dao,
                                    Interstitial newEntity) throws SQLException {
        // The base save runs first, then the statistics and providers are created as new rows
        // linked to newEntity.
        super.saveContent(dao, newEntity);

        copyStatistics(newEntity);
        copyProviders(newEntity);
    }

    private void copyProviders(Interstitial newEntity) throws SQLException {
        // Each provider is copied, linked to the interstitial and written before its statistics
        // are copied and pointed at it. The provider then holds those copies. All of this data
        // comes from getParams(), not from newEntity.
        Collection<AdsProvider> list = new ArrayList<AdsProvider>(((Interstitial) getParams()).getProviders().size());
        for (AdsProvider p : ((Interstitial) getParams()).getProviders()) {
            AdsProvider newProvider = new AdsProvider();
            newProvider.mapFrom(p, newProvider);
            newProvider.setInterstitial(newEntity);
            list.add(newProvider);
            getDao(AdsProvider.class)
                    .createOrUpdate(newProvider);
            Collection<AdsStatistic> statList = new ArrayList<AdsStatistic>();
            for (AdsStatistic statistic : p.getStatistics()) {
                AdsStatistic newStat = new AdsStatistic();
                newStat.mapFrom(statistic, newStat);
                newStat.setAdsProvider(newProvider);
                statList.add(newStat);
                getDao(AdsStatistic.class)
                        .createOrUpdate(newStat);
            }
            newProvider.setStatistics(statList);
        }
        newEntity.setProviders(list);
    }

    private void copyStatistics(Interstitial newEntity) throws SQLException {
        // The list is sized to match the params statistics. With none in params, the interstitial
        // gets an empty list.
        Collection<AdsStatistic> list = new ArrayList<AdsStatistic>(((Interstitial) getParams()).getStatistics().size());
        for (AdsStatistic o : ((Interstitial) getParams()).getStatistics()) {
            AdsStatistic newItem = new AdsStatistic();
            list.add(newItem);
            saveStatistic(newEntity, o, newItem);
        }
        newEntity.setStatistics(list);
    }

    private void saveStatistic(Interstitial newEntity, AdsStatistic o,
                               AdsStatistic newItem) throws SQLException {
        // The interstitial link is set first, mapFrom then copies the remaining fields, and
        // createOrUpdate inserts or updates the row.
        newItem.setInterstitial(newEntity);

        newItem.mapFrom(o, newItem);

        Dao<AdsStatistic, Integer> dao = getDao(AdsStatistic.class);

        dao.createOrUpdate(newItem);
    }

    protected void updateInterstitial(Dao<Interstitial, Long> dao,
                                      Interstitial oldEntity,
                                      Interstitial newEntity) throws SQLException {
        super.updateContent(dao, oldEntity, newEntity);

        List<AdsStatistic> list = new ArrayList<AdsStatistic>();
        List<AdsProvider> removeList = new ArrayList<AdsProvider>();
        // Gathers the interstitial's own statistics together with each provider's statistics.
        // Statistics are deleted before the providers they may point at.
        list.addAll(oldEntity.getStatistics());
        removeList.addAll(oldEntity.getProviders());
        for (AdsProvider p : oldEntity.getProviders()) {
            list.addAll(p.getStatistics());
        }
        getDao(AdsStatistic.class).delete(list);
        getDao(AdsProvider.class).delete(removeList);

        // Replacements are copied from the command's params onto the stored oldEntity, not from
        // newEntity.
        copyStatistics(oldEntity);
        copyProviders(oldEntity);
    }

}
