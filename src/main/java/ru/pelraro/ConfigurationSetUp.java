/*
 * Supplies the shared ConfigParams object as a set-up product and keeps it in step with the loaded
 * configuration. create hooks configListener onto the located InitConfigurationManager before
 * returning the singleton. When that manager calls onApplicationReady, observeConfiguration
 * subscribes on the main thread and rewrites the parameters on every update. It locates the
 * parameters through ConfigParams.class, the same class passed to the base constructor.
 */
package ru.pelraro;

import android.text.TextUtils;

import ru.pelraro.config.ConfigurationLoadCallback;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.ConfigParams;

public class ConfigurationSetUp extends BaseClassSetUp {

    private final InitConfigurationManager.ApplicationConfigListener configListener =
            new InitConfigurationManager.ApplicationConfigListener() {
        @Override
        public void onApplicationReady(MailApplication application, ConfigurationRepository appConfiguration) {
            observeConfiguration(application, appConfiguration);
        }
    };


    @Override
    public void setUp(MailApplication context) {
        super.setUp(context);
    }

    @Override
    public Object create(MailApplication context) {
        return createConfigurationManager(context);
    }


    ConfigurationSetUp() {
        super(ConfigParams.class);
    }

    public ConfigParams createConfigurationManager(MailApplication context) {
        context.getLocator().locate(InitConfigurationManager.class).addApplicationListener(configListener);
        return ConfigParams.getInstance();
    }

    private void observeConfiguration(MailApplication context, ConfigurationRepository appConfiguration) {
        final ConfigParams configParams = context.getLocator().locate(ConfigParams.class);
        appConfiguration.getConfigurationFuture().observe(ThreadSchedulers.mainThread(), new ConfigurationLoadCallback() {
            @Override
            public void onConfigurationUpdated(Configuration updatedValue) {
                // Clearing first means keys from an earlier configuration, such as a segment no
                // longer sent, do not linger.
                configParams.clear();
                configParams.put("behaviorname", updatedValue.getBehaviorName());
                // The segment key is written only when non-empty, so a null or empty segment
                // leaves it absent after the clear.
                if (!TextUtils.isEmpty(updatedValue.getSegment())) {
                    configParams.put("_segment", updatedValue.getSegment());
                }
            }
        });

    }
}
