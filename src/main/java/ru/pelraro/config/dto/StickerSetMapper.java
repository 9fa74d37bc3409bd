/*
 * Builds sticker sets from settings, mapping each set to a v constructed from its id, its name and
 * a list of t objects made one per sticker id, keeping both set order and sticker order.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.List;

import github.ankushsachdeva.emojicon.t;
import github.ankushsachdeva.emojicon.v;
import ru.pelraro.config.NoOpConfigErrorReporter;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.StickerSetSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.StickerSetSettings.StickerSettings;
import ru.pelraro.mailbox.content.PredefinedStickers;

public class StickerSetMapper {
    public List<v> mapStickerSets(List<StickerSetSettings> input) {
        List<StickerSetSettings> stickerList;
        // An empty input is replaced by the predefined sticker sets, read with a
        // NoOpConfigErrorReporter, so the result is empty only if those are empty too.
        if (input.isEmpty()) {
            stickerList = PredefinedStickers.getStickers(new NoOpConfigErrorReporter());
        } else {
            stickerList = input;
        }
        ArrayList<v> result = new ArrayList<>();
        for (StickerSetSettings stickerSet : stickerList) {
            ArrayList<t> emojicons = new ArrayList<>();
            for (StickerSettings sticker : stickerSet.getStickers()) {
                t emojicon = new t(sticker.getId());
                emojicons.add(emojicon);
            }
            v newStickerSet = new v(stickerSet.getId(), stickerSet.getName(), emojicons);
            result.add(newStickerSet);
        }
        return result;
    }
}
