/*
 * Immutable pair of a tracked model and the action type performed on it, both fixed at
 * construction.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.ActionType;

public class TrackAction {

    private final TrackModel mTrackModel;

    private final ActionType mActionType;

    public TrackAction(TrackModel trackModel, ActionType actionType) {
        mTrackModel = trackModel;
        mActionType = actionType;
    }

    public TrackModel getTrackModel() {
        return mTrackModel;
    }

    public ActionType getActionType() {
        return mActionType;
    }
}
