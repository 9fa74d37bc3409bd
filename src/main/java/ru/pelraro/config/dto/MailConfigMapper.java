package ru.pelraro.config.dto;

import ru.pelraro.MailConfig;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections;

public class MailConfigMapper {
    /**
     * The count is unboxed here, so a missing count cannot be mapped.
     */
    public MailConfig mapMailConfig(AppSettingsSections input) {
        MailConfig.Builder builder = new MailConfig.Builder();
        builder.setKey(input.getMailConfigKey());
        builder.setValue(input.getMailConfigValue());
        builder.setCount(input.getMailConfigCount().intValue());
        return builder.build();
    }
}
