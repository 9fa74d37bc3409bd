package ru.pelraro.mailbox.content;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.my.mail.R;

/**
 * Fixed set of menu actions, each pairing a title string resource with an icon drawable resource.
 * Each constant builds one ActionMenu.Action at construction, using the constant's name as its
 * identifier.
 */
public enum PredefinedMenuAction {
    READ(R.string.mapp_mark_all_read, R.drawable.ic_action_read),
    ARCHIVE(R.string.archive, R.drawable.ic_action_archive),
    DELETE(R.string.delete, R.drawable.ic_action_delete),
    MOVE(R.string.action_move_to_folder, R.drawable.ic_action_move),
    SPAM(R.string.mapp_mark_as_spam, R.drawable.ic_action_spam),

    SAVE(R.string.save, R.drawable.ic_action_download),
    SAVE_AS(R.string.save_as_title, R.drawable.ic_action_save_as),
    SHARE(R.string.share_title, R.drawable.ic_action_share),
    OPEN(R.string.open_in_title, R.drawable.ic_action_open),
    FLAG(R.string.mapp_mark_all_flagged, R.drawable.ic_action_flag),
    ;

    private final int titleResId;
    private final int iconResId;
    private final ActionMenu.Action action;

    PredefinedMenuAction(@StringRes int titleResId, @DrawableRes int iconResId) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        // Built once per constant, so getAction returns the same instance on every call; name()
        // gives the constant's name, e.g. "SAVE_AS".
        action = new ActionMenu.Action(name(), this.titleResId, this.iconResId);
    }

    public final ActionMenu.Action getAction() {
        return action;
    }
}
