/*
 * Copies the notification smart replies settings into Configuration, turning the action name into
 * an ActionType.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.NotificationSmartRepliesSettings;
import ru.pelraro.mailbox.content.Configuration;

public class NotificationSmartRepliesMapper {
    public Configuration.NotificationSmartReplies mapNotificationSmartReplies(NotificationSmartRepliesSettings settings) {
        // Arguments go in the constructor's order: action, enabled, mark-read, retry delay, retry
        // limit, send delay.
        return new Configuration.NotificationSmartReplies(
                Configuration.NotificationSmartReplies.ActionType.forName(settings.getActionOnSelect()),
                settings.isEnabled(), settings.isMarkReadEnabled(), settings.getRetryDelay(),
                settings.getRetriesAmountLimit(), settings.getSendDelay());
    }
}
