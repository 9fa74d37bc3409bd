/*
 * Builds the promo highlight info from its settings; the item to highlight is split out of a
 * "category/option" string.
 */
package ru.pelraro.config.dto;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PromoHighlightSettings;
import ru.pelraro.mailbox.content.Configuration;

public class PromoHighlightInfoMapper {
    /**
     * No feature name means nothing is highlighted. The settings item is "category/option".
     */
    public Configuration.PromoHighlightInfo mapPromoHighlightInfo(PromoHighlightSettings settings) {
        if (TextUtils.isEmpty(settings.getFeatureName())) {
            // Empty info: no feature name, no highlighting, no item and no direct jump.
            return new Configuration.PromoHighlightInfo("", false, false, null, false);
        }
        Configuration.SettingsItem item = null;
        // "mail/sound" gives the item ("mail", "sound"). "mail" or "a/b/c" gives no item. "mail/"
        // also gives none, because split drops the trailing empty part and leaves one piece.
        String[] parts = settings.getHighlightSettingsItem().split("/");
        if (parts.length == 2) {
            item = new Configuration.SettingsItem(parts[0], parts[1]);
        }
        return new Configuration.PromoHighlightInfo(settings.getFeatureName(), settings.isHighlightSettingsButton(),
                settings.isHighlightToolbarCounter(), item, settings.isGoStraightToHighlightedItem());
    }
}
