package ru.pelraro.mailbox.cmd.database.folders;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.EmptyTableCollection;
import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Gathers the folders that the steps of a folder operation answer with (as the item, in the item
 * or in the list of their responses). A later copy of a folder replaces the earlier one.
 */
public class FolderHelper {

    private final Map<String, MailBoxFolder> mFolders = new LinkedHashMap<>();
    private final EmptyTableCollection mTables;

    public FolderHelper(Context context) {
        mTables = new EmptyTableCollection(context);
    }

    public void applyResponse(AsyncDbHandler.CommonResponse<?, ?> response) {
        if (response == null) {
            return;
        }
        add(response.getItem());
        if (response.getList() != null) {
            add(response.getList());
        }
        add(response.getObj());
    }

    /**
     * Like applyResponse, and keeps the rows the step saved for undo as well.
     */
    public void handleResponse(AsyncDbHandler.CommonResponse<?, ?> response) {
        applyResponse(response);
        if (response != null && response.getUndoHolder() != null) {
            mTables.addAll(response.getUndoHolder());
        }
    }

    /**
     * The undo rows of all responses given to handleResponse.
     */
    public TableCollection collectTables() {
        return mTables;
    }

    private void add(Object value) {
        if (value instanceof MailBoxFolder) {
            MailBoxFolder folder = (MailBoxFolder) value;
            mFolders.put(folder.getAccountName() + "/" + folder.getId(), folder);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                add(item);
            }
        }
    }

    public List<MailBoxFolder> getFolders() {
        return Collections.unmodifiableList(new ArrayList<>(mFolders.values()));
    }
}
