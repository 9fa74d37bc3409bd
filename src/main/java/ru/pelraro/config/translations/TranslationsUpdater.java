/*
 * Keeps the app's strings up to date from local and remote translations. updateTranslations first
 * loads the local copy, waiting up to one second. If there is no local copy, or the last recorded
 * remote request is more than a day old, it fetches from the remote source; on the main thread it
 * then saves the result locally, records the request time and merges the strings. Otherwise it
 * merges the local copy immediately. The request time is kept in the default shared preferences
 * under "last_trans_request".
 */
package ru.pelraro.config.translations;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.cache.StringsMerger;

public class TranslationsUpdater {

    /**
     * One day, which is 86,400,000 ms.
     */
    private static final long CACHE_TTL_MILLIS = TimeUnit.DAYS.toMillis(1);

    private Context context;
    private TranslationsCommandSource localSource;
    private TranslationsCommandSource remoteSource;
    private final ArbiterProvider arbiterProvider;

    public TranslationsUpdater(Context context, TranslationsCommandSource localSource,
                               TranslationsCommandSource remoteSource) {
        this.context = context;
        arbiterProvider = ArbiterProvider.getArbiter(context);
        this.localSource = localSource;
        this.remoteSource = remoteSource;
    }

    public void updateTranslations() {
        Translations translations = loadFromLocal();
        if (isStale(translations)) {
            refreshFromRemote();
        } else {
            applyTranslations(translations);
        }
    }

    @Nullable
    private Translations loadFromLocal() {
        try {
            Command<?, Translations> cmd = localSource.createLoadCommand();
            // Blocks the caller for at most one second; a timeout, interruption or failure counts
            // as having no local copy.
            return cmd.execute(arbiterProvider).get(1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            /* do nothing */
        }
        return null;
    }

    private boolean isStale(Translations translations) {
        // Example: a request recorded at T becomes stale once now exceeds T + 86,400,000. With no
        // stored time, the default -1 makes the check stale for any real clock.
        return translations == null || getLastRequestTime() + CACHE_TTL_MILLIS < System.currentTimeMillis();
    }

    private void refreshFromRemote() {
        Command<?, Translations> cmd = remoteSource.createLoadCommand();
        cmd.execute(arbiterProvider).observe(ThreadSchedulers.mainThread(), new ArbiterCallback<Translations>() {
            @Override
            public void onDone(Translations translations) {
                handleTranslations(translations);
            }

            public void handleTranslations(Translations translations) {
                // A null remote result changes nothing, not even the timestamp, so the next update
                // tries the remote source again.
                if (translations != null) {
                    // The save is started without waiting for its result, so the timestamp is
                    // recorded even if the write fails.
                    localSource.createSaveCommand(translations).execute(arbiterProvider);
                    saveLastRequestTime();
                    applyTranslations(translations);
                }
            }
        });
    }

    private void applyTranslations(Translations translations) {
        // Requires the application context to be a MailApplication, because of this cast.
        MailResources resources = ((MailApplication) context.getApplicationContext()).getResources();
        new StringsMerger(resources, false).mergeStrings(translations.getStrings());
    }

    private long getLastRequestTime() {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_trans_request", -1);
    }

    private void saveLastRequestTime() {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong("last_trans_request", System.currentTimeMillis()).apply();
    }
}
