package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Keeps the "new mails" counter of the meta threads in step with the stored messages: after
 * messages were read or moved, a meta thread bound to a touched folder counts no more new mails
 * than that folder still holds unread messages locally. The folder given to the constructor is
 * always touched; add/update record the folders the changed rows come from.
 */
public class CounterUpdater {

    private final DaoCallback mDaoCallback;
    private final String mLogin;
    private final Set<Long> mFolders = new LinkedHashSet<>();

    public CounterUpdater(DaoCallback daoCallback, String login, long folderId, Context context) {
        mDaoCallback = daoCallback;
        mLogin = login;
        mFolders.add(folderId);
    }

    /**
     * Records the folder the message is stored in now (before it is moved).
     */
    public void add(MailMessage message) {
        mFolders.add(message.getFolderId());
    }

    /**
     * Records the folder the representation is stored in now (before it is moved).
     */
    public void update(MailThreadRepresentation representation) {
        mFolders.add(representation.getFolderId());
    }

    /**
     * Recounts the meta threads of every recorded folder.
     */
    public void update() throws SQLException {
        Dao<MetaThread, Integer> metaThreadDao = mDaoCallback.getDao(MetaThread.class);
        Dao<MailMessage, Integer> messageDao = mDaoCallback.getDao(MailMessage.class);
        for (long folderId : mFolders) {
            QueryBuilder<MetaThread, Integer> query = metaThreadDao.queryBuilder();
            query.where().eq(MetaThread.COL_NAME_ACCOUNT, mLogin).and().eq(MetaThread.COL_NAME_FOLDER_ID, folderId);
            MetaThread metaThread = query.queryForFirst();
            if (metaThread == null) {
                continue;
            }
            long unread = messageDao.queryBuilder().where()
                    .eq(MailMessage.COL_NAME_ACCOUNT, mLogin).and()
                    .eq(MailMessage.COL_NAME_FOLDER, folderId).and()
                    .eq(MailMessage.COL_NAME_UNREAD, true).countOf();
            if (metaThread.getNewEmailsCount() > unread) {
                mDaoCallback.saveUndo(MetaThread.TABLE_NAME, MetaThread.class, query);
                UpdateBuilder<MetaThread, Integer> update = metaThreadDao.updateBuilder();
                update.where().eq(MetaThread.COL_NAME_ACCOUNT, mLogin).and().eq(MetaThread.COL_NAME_FOLDER_ID, folderId);
                update.updateColumnValue(MetaThread.COL_NAME_NEW_EMAILS_COUNT, (int) unread);
                update.update();
            }
        }
    }

    /**
     * The DAOs and the undo store of the command that runs the update.
     */
    public interface DaoCallback {
        <T> Dao<T, Integer> getDao(Class<T> daoEntityClass);

        <V> void saveUndo(String tableName, Class<V> clazz, QueryBuilder<V, ?> query) throws SQLException;
    }
}
