package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The undo listener of a plain local edit (mark, move, spam): once the undo is dropped the change
 * stands, so the offline changes of the account are synced; an undo restores the rows and sends
 * nothing. After a move in a folder list, that folder is synced too.
 */
@LogConfig(logLevel = Level.D, logTag = "JustUndoPreparedListener")
public class JustUndoPreparedListener implements UndoPreparedListener {

    private static final long serialVersionUID = -3318526620440183451L;
    private static final Log LOG = Log.getLog(JustUndoPreparedListener.class);

    private final transient DefaultDataManagerImpl mDataManager;
    private final String mLogin;
    private final boolean mMove;
    private final boolean mSearchFolderContext;

    public JustUndoPreparedListener(DefaultDataManagerImpl dataManager, String login, boolean move, boolean searchFolderContext) {
        mDataManager = dataManager;
        mLogin = login;
        mMove = move;
        mSearchFolderContext = searchFolderContext;
    }

    @Override
    public void onUndoPrepared() {
        LOG.d("onUndoPrepared");
    }

    @Override
    public void onUndoCancelled() {
        // A listener restored from fragment arguments has no data manager; the next periodic sync
        // sends the changes then.
        if (mDataManager == null) {
            return;
        }
        if (mMove && !mSearchFolderContext) {
            mDataManager.requestSyncOfflineData(mLogin, new Bundle());
        } else {
            mDataManager.requestSyncOfflineData(mLogin);
        }
    }

    @Override
    public void onUndoRun(@NonNull Context context) {
        LOG.d("onUndoRun");
    }
}
