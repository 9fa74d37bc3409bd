package ru.pelraro.ctrl.dialogs;

import android.support.annotation.Nullable;

import ru.pelraro.ui.RequestCode;

/**
 * An action applied to mails, threads or a mixed selection; each pair of action and entity has its
 * own request code, so a dialog result tells both what was done and to what.
 */
public enum EntityAction {
    MOVE(RequestCode.MOVE_THREAD, RequestCode.MOVE_MAIL, RequestCode.MOVE_COMMON),
    SPAM(RequestCode.SPAM_THREAD, RequestCode.SPAM_MAIL, RequestCode.SPAM_COMMON),
    UNSPAM(RequestCode.UNSPAM_THREAD, RequestCode.UNSPAM_MAIL, RequestCode.UNSPAM_COMMON),
    REMOVE(RequestCode.REMOVE_THREAD, RequestCode.REMOVE_MAIL, RequestCode.REMOVE_COMMON),
    REMOVE_FROM_TRASH(RequestCode.REMOVE_FROM_TRASH_THREAD, RequestCode.REMOVE_FROM_TRASH_MAIL,
            RequestCode.REMOVE_FROM_TRASH_COMMON),
    ARCHIVE(RequestCode.ARCHIVE_THREAD, RequestCode.ARCHIVE_MAIL, RequestCode.ARCHIVE_COMMON),
    UNSUBSCRIBE(RequestCode.UNSUBSCRIBE_THREAD, RequestCode.UNSUBSCRIBE_MAIL, RequestCode.UNSUBSCRIBE_COMMON);

    /**
     * What the action is applied to; the ordinal indexes the codes of each action.
     */
    public enum Entity {
        THREAD,
        MAIL,
        COMMON
    }

    private final RequestCode[] mCodes;

    EntityAction(RequestCode threadCode, RequestCode mailCode, RequestCode commonCode) {
        mCodes = new RequestCode[]{threadCode, mailCode, commonCode};
    }

    public RequestCode getCode(Entity entity) {
        return mCodes[entity.ordinal()];
    }

    /**
     * @return the action whose codes hold the given code, or null for any other code.
     */
    @Nullable
    public static EntityAction from(RequestCode code) {
        for (EntityAction action : values()) {
            for (RequestCode candidate : action.mCodes) {
                if (candidate == code) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * @return the entity the code was issued for, or null when the code belongs to no action.
     */
    @Nullable
    public static Entity getEntity(RequestCode code) {
        for (EntityAction action : values()) {
            for (Entity entity : Entity.values()) {
                if (action.getCode(entity) == code) {
                    return entity;
                }
            }
        }
        return null;
    }
}
