/*
 * Holds the app's current configuration and a future for its refresh from the server. On
 * construction it loads synchronously: first the default (etalon) configuration, whose merged
 * settings it keeps, then the locally saved one. It prefers the local one, then the default, then
 * a configuration built from storage. If the result is expired, it resets the last request time to
 * 0, starts a server load and observes it. The observer swaps in the new configuration, saves its
 * entries locally, and records the issue time only after a successful save.
 */
package ru.pelraro.config;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.ConfigurationHolder;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ImmediateResultFuture;
import ru.pelraro.mailbox.cmd.ResultMapper;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.plates.StorageProviderImpl;
import ru.pelraro.util.DefaultExpirationPolicy;
import ru.pelraro.util.ErrorInfoBuilder;
import ru.pelraro.util.ErrorReporter;
import ru.pelraro.util.ExpirationPolicy;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "ConfigurationRepository")
public class ConfigurationRepository extends ConfigurationHolder {

    private static final Log log = Log.getLog(ConfigurationRepository.class);

    private final Context context;
    private final ArbiterProvider arbiter;

    /**
     * Volatile because the observer replaces it from a scheduler thread while other threads may
     * read it.
     */
    private volatile Configuration configuration;
    private volatile CommandFuture<CommandStatus<Configuration>> configCommand;
    private final ConfigurationProvider source;
    private final ExpirationPolicy expirationPolicy;
    /**
     * Settings merged from the default configuration, set by loadEtalonConfiguration and merged
     * last into the local and server results. It stays null when the default load yields no
     * entries.
     */
    private EmptySettingsConfig mergedSettings;

    public ConfigurationRepository(Context context, ConfigurationProvider source) {
        this(context, source, new DefaultExpirationPolicy());
    }

    ConfigurationRepository(Context context, ConfigurationProvider source, ExpirationPolicy expirationPolicy) {
        this.context = context.getApplicationContext();
        this.source = source;
        this.arbiter = ArbiterProvider.getArbiter(this.context);
        this.expirationPolicy = expirationPolicy;

        // The configuration is set before the expiry check, so getConfiguration has a value while
        // the server load is running.
        Configuration config = loadConfiguration();
        setConfiguration(config);
        if (isExpired(config)) {
            // If the refresh never saves, the next start stamps the local configuration with issue
            // time 0, so isExpired will usually report it as expired again.
            setLastRequestTime(this.context, 0);
            // The server request uses the segment values and behavior name of the configuration
            // just loaded. Observing starts only after the future is stored, because
            // observeConfigurationChanges reads configCommand.
            setCommand(loadFromServer(new ArrayList<>(config.getSegments().values()),
                    config.getBehaviorName()));
            observeConfigurationChanges();
        } else {
            // When the configuration is not expired, the future is already complete with it and no
            // server request is made.
            configCommand = new ImmediateResultFuture<>(new CommandStatus.OK<>(configuration));
        }
    }

    public static ConfigurationRepository from(Context context) {
        return Locator.from(context).locate(ConfigurationRepository.class);
    }

    private static final String PREFS_KEY_LAST_CONFIG_REQUEST = "prefs_key_last_configuration_request";

    public static long getLastRequestTime(Context context) {
        // A value of -1 means no request time has ever been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFS_KEY_LAST_CONFIG_REQUEST, -1);
    }

    public static void setLastRequestTime(Context context, long when) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREFS_KEY_LAST_CONFIG_REQUEST, when).apply();
    }

    /**
     * The default configuration is loaded first even when a local one exists, because
     * loadLocalConfiguration merges mergedSettings, and only the default load sets that field.
     */
    private Configuration loadConfiguration() {
        // load etalon configuration
        Configuration configuration = loadEtalonConfiguration();

        // load configuration stored locally
        Configuration localFile = loadLocalConfiguration();
        //  if all local configs are available
        // do not apply etalon configuration
        if (localFile != null) {
            return localFile;
        }
        if (configuration != null) {
            return configuration;
        }
        // Last resort when both loads return null, whether through failure or an unexpected result
        // type.
        return MailAppConfiguration.create(StorageProviderImpl.from(context));
    }

    /**
     * Blocks for at most 1 second; a timeout, interruption or execution failure is logged and
     * yields null. An ERROR or CANCELLED status is reported and also yields null, as does any
     * other result type. The issue time comes from the stored last request time, which is what
     * isExpired then checks.
     */
    private Configuration loadLocalConfiguration() {
        try {
            return source.getRemoteConfiguration()
                    .createCommand()
                    .execute(arbiter)
                    .map(new ResultMapper<Object, Configuration>() {
                        @Override
                        public Configuration apply(@NonNull Object input) {
                            MailAppConfiguration result = null;
                            if (input instanceof ConfigurationEntries){
                                ConfigurationEntries response = (ConfigurationEntries) input;

                                result= new MailAppConfiguration(mergeSettings(response.getEntries(), mergedSettings),
                                        response.getEntries(),StorageProviderImpl.from(context));
                                result.setIssueTime(getLastRequestTime(context));

                            } else if (input instanceof CommandStatus.ERROR || input instanceof CommandStatus.CANCELLED) {
                                reportError((CommandStatus) input, "Unable to load local configuration");
                            }

                            return result;
                        }
                    })
                    .get(1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.e("Unable to load local configuration", e);
        }
        return null;
    }

    /**
     * Sorts the caller's list in place by ascending priority and merges each non-null settings
     * object in that order, with the default settings merged last. An empty list yields only the
     * default settings merged into an empty config, or just an empty config when the default
     * settings are null.
     */
    public static EmptySettingsConfig mergeSettings(List<Pair<ConfigurationType, NamedSettings>> entries, @Nullable EmptySettingsConfig etalonMergedSettings) {
        EmptySettingsConfig mergedSettings = new EmptySettingsConfig();
        // Same ordering as ConfigurationMerger.ConfigurationComparator. Collections.sort is
        // stable, so entries of equal priority keep their relative order.
        Collections.sort(entries, new Comparator<Pair<ConfigurationType, NamedSettings>>() {
            @Override
            public int compare(Pair<ConfigurationType, NamedSettings> lhs, Pair<ConfigurationType, NamedSettings> rhs) {
                return lhs.first.getPriority() == rhs.first.getPriority()
                        ? 0
                        : lhs.first.getPriority() < rhs.first.getPriority()
                        ? -1
                        : 1;
            }
        });
        for (Pair<ConfigurationType, NamedSettings> entry : entries) {
            if (entry.second != null && entry.second.getSettings() != null) {
                mergedSettings.merge(entry.second.getSettings());
            }
        }
        if (etalonMergedSettings != null) {
            mergedSettings.merge(etalonMergedSettings);
        }
        return mergedSettings;
    }

    /**
     * Waits without a timeout, unlike the local load, and any failure is logged and sent to the
     * error reporter. As a side effect it sets mergedSettings, and it stamps its result with issue
     * time 0, so a default-only configuration normally counts as expired.
     */
    private Configuration loadEtalonConfiguration() {
        try {
            return source.getDefaultConfiguration()
                    .createCommand()
                    .execute(arbiter)
                    .map(new ResultMapper<Object, Configuration>() {
                        @Override
                        public Configuration apply(@NonNull Object input) {
                            MailAppConfiguration result= null;
                            if (input instanceof ConfigurationEntries){
                                ConfigurationEntries response = (ConfigurationEntries) input;
                                // Passes null here so the default settings are not merged into
                                // themselves.
                                mergedSettings = mergeSettings(response.getEntries(), null);

                                result = new MailAppConfiguration(mergedSettings ,response.getEntries(),StorageProviderImpl.from(context));
                                result.setIssueTime(0);
                            } else if (input instanceof CommandStatus.ERROR || input instanceof CommandStatus.CANCELLED) {
                                reportError((CommandStatus) input, "Unable to load etalon configuration");
                            }
                            return result;
                        }
                    })
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            log.e("Unable to load etalon configuration", e);
            new ErrorReporter(context)
                    .report("Unable to load etalon configuration", e, ErrorInfoBuilder.build(context));
        }
        return null;
    }

    /**
     * Only Exception payloads are reported. An IllegalStateException from getData is treated as
     * missing data and only logged.
     */
    private void reportError(@NonNull CommandStatus status, String errorMessage) {
        Object errorData = null;
        try {
            errorData = status.getData();
            if (errorData instanceof Exception) {
                Exception ex = (Exception) errorData;
                new ErrorReporter(context)
                        .report(errorMessage, ex, ErrorInfoBuilder.build(context));
            }
        } catch (IllegalStateException ex) {
            log.e("Data in result null", ex);
        }
    }

    /**
     * Expired when the policy says so or when issue time plus out-date period falls before now.
     * For example, issue time 1,000, period 500 and now 2,000 give 1,500 < 2,000, so it is
     * expired.
     */
    private boolean isExpired(Configuration config) {
        long now = System.currentTimeMillis();
        return expirationPolicy.isExpired(context) || config.getIssueTime() + config.getOutDatePeriod() < now;
    }

    /**
     * Runs two mapping steps. The first adds locally stored entries for downloadable types the
     * server left out; the second merges everything with the default settings into a new
     * configuration stamped with the current time. Any other result ends as an ERROR status, and
     * only ERROR or CANCELLED input is reported.
     */
    private CommandFuture<CommandStatus<Configuration>> loadFromServer(List<String> segments, String behaviorInfo) {
        return source.getConfiguration(segments, behaviorInfo)
                .createCommand()
                .execute(arbiter)
                .map((ResultMapper<Object, Object>) input -> {
                    if (input instanceof ConfigurationEntries) {
                        // Changes the response in place so that the next step sees the completed
                        // entry list.
                        fillLocalConfigs((ConfigurationEntries) input);
                    }
                    return input;
                })
                .map(new ResultMapper<Object, CommandStatus<Configuration>>() {
                    @Override
                    public CommandStatus<Configuration> apply(@NonNull Object input) {
                        if (input instanceof ConfigurationEntries) {
                            ConfigurationEntries response = (ConfigurationEntries) input;

                            // Uses the field set during construction by loadEtalonConfiguration;
                            // the local variable of the same name shadows that field here.
                            EmptySettingsConfig mergedSettings = ConfigurationRepository.mergeSettings(response.getEntries(), ConfigurationRepository.this.mergedSettings);

                            MailAppConfiguration configuration = new MailAppConfiguration(mergedSettings, response.getEntries(), StorageProviderImpl.from(context));
                            configuration.setIssueTime(System.currentTimeMillis());
                            return new CommandStatus.OK<>(configuration);

                        } else if (input instanceof CommandStatus.ERROR || input instanceof CommandStatus.CANCELLED) {
                            reportError((CommandStatus) input, "Unable to load configuration from server");
                        }
                        return new CommandStatus.ERROR<>();
                    }
                });
    }

    /**
     * Checks every ConfigurationType; for each downloadable one missing from the response, a
     * blocking local read adds its settings. Those settings may be null, in which case
     * mergeSettings skips them.
     */
    private void fillLocalConfigs(ConfigurationEntries response) {
        for (ConfigurationType type : ConfigurationType.values()) {
            if (type.isDownloadable() && !containsType(response.getEntries(), type)) {
                response.addEntry(type, loadLocalConfig(type));
            }
        }
    }

    private boolean containsType(List<Pair<ConfigurationType, NamedSettings>> configs, ConfigurationType type) {
        for (Pair<ConfigurationType, NamedSettings> config : configs) {
            if (config.first == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a single type and returns the settings of the first entry. Any failure, including an
     * empty result or an unexpected result type, is logged and yields null.
     */
    private NamedSettings loadLocalConfig(ConfigurationType type) {
        log.d("Loading local configuration for " + type);
        try {
            ConfigurationEntries result = (ConfigurationEntries) source.getRemoteConfiguration()
                    .createReadingCommand(Collections.singletonList(type))
                    .execute(arbiter)
                    .get();

            return result.getEntries().get(0).second;
        } catch (Exception e) {
            log.w("Loading local configuration for " + type + " failed", e);
            return null;
        }
    }

    /**
     * On an OK status the new configuration replaces the current one at once, and then its entries
     * are saved through the remote source. The last request time becomes the issue time only when
     * the save returns Boolean true; otherwise it stays at the 0 set in the constructor.
     */
    private void observeConfigurationChanges() {
        configCommand.observe(ThreadSchedulers.defaultScheduler(), new ConfigurationLoadCallback() {
            @Override
            public void onConfigurationUpdated(final Configuration configuration) {
                ConfigurationRepository.this.configuration = configuration;
                source.getRemoteConfiguration()
                        .createSavingCommand(configuration.getConfigurations())
                        .execute(arbiter).observe(ThreadSchedulers.defaultScheduler(), new ArbiterCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        if (result instanceof Boolean && (Boolean) result) {
                            setLastRequestTime(context, configuration.getIssueTime());
                        }
                    }
                });
            }
        });
    }

    @Override
    @NonNull
    public Configuration getConfiguration() {
        // A caller may still get the older configuration until the server result has been applied.
        return configuration;
    }

    @Override
    @NonNull
    public CommandFuture<CommandStatus<Configuration>> getConfigurationFuture() {
        // Either the pending server load or a future that has already completed with OK.
        return configCommand;
    }

    private void setConfiguration(Configuration config) {
        configuration = config;
    }

    private void setCommand(CommandFuture<CommandStatus<Configuration>> command) {
        configCommand = command;
    }
}
