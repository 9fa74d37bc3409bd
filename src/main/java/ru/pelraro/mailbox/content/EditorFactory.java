/*
 * Describes the targets of a batch edit (mail ids, thread ids, meta-threads or folders) together
 * with an operation context. edit() turns that description into a CompositeEditor using a
 * CommonDataManager. Subclasses fill the target lists in their constructors through the protected
 * setters and supply editors for mails and threads. ThreadEditorFactory targets threads,
 * MailsEditorFactory targets mails plus an optional list of folders, and CommonEditorFactory takes
 * all four. The same subclass split decides which sender address-book check runs and which headers
 * count as edited.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.CompositeEditor;
import ru.pelraro.mailbox.content.impl.MailManagerImpl.MailEditor;
import ru.pelraro.mailbox.content.impl.ThreadManagerImpl.ThreadEditor;

public abstract class EditorFactory implements Serializable {

    private static final long serialVersionUID = 1640778388611706416L;

    /**
     * Supplies the folder ids, the search-context flag and the newsletter flag that the editors
     * and queries rely on.
     */
    protected final EditOperationContext mOperationContext;
    /**
     * Starting from empty lists keeps getCount and edit working when a subclass never sets one of
     * them.
     */
    private List<String> mMailIds = Collections.emptyList();
    private List<String> mThreadIds = Collections.emptyList();

    @NonNull
    private List<MetaThread> mMetaThreadsInjection = Collections.emptyList();

    @NonNull
    private List<MailBoxFolder> mFolders = Collections.emptyList();

    protected EditorFactory(EditOperationContext context) {
        mOperationContext = context;
    }

    /**
     * Stored by reference; meta-threads get their own editor whatever else is set.
     */
    public void setMetaThreadsInjection(@NonNull List<MetaThread> mailItems) {
        mMetaThreadsInjection = mailItems;
    }

    public void setFolders(@NonNull List<MailBoxFolder> folders) {
        mFolders = folders;
    }

    @Keep
    public int getCount() {
        return mMailIds.size() + mThreadIds.size() + mMetaThreadsInjection.size();
    }

    public boolean hasMetaThreads() {
        return !mMetaThreadsInjection.isEmpty();
    }

    public boolean hasNewsletters() {
        return mOperationContext.hasNewsletters();
    }

    public Editor<? extends Editor<?>> edit(CommonDataManager dataManager) {
        final CompositeEditor compositeEditor = new CompositeEditor(dataManager.getApplicationContext(), dataManager);

        // A non-empty folder list replaces the mail and thread editors, so any mail or thread ids
        // are then ignored. For example, a MailsEditorFactory built with ids and folders edits
        // only the folders.
        if (!mFolders.isEmpty()) {
            compositeEditor.addEditor(dataManager.getMailBoxFolderManager().edit(mFolders));
        } else {
            // Each per-type editor is requested only when its id list is non-empty, so a subclass
            // whose list stays empty may return null for that type.
            if (!mMailIds.isEmpty()) {
                compositeEditor.addEditor(getMailsEditor(dataManager));
            }

            if (!mThreadIds.isEmpty()) {
                compositeEditor.addEditor(getThreadsEditor(dataManager));
            }
        }

        // Added in either branch, alongside folders or alongside mail and thread editors.
        if (!mMetaThreadsInjection.isEmpty()) {
            compositeEditor.addEditor(dataManager.getMetaThreadManager().edit(mMetaThreadsInjection));
        }

        // With no targets at all, the composite holds no editors.
        return compositeEditor;
    }

    protected void configureAccessChecks(Editor<? extends Editor<?>> editor) {
        // Adds one folder access check to the editor for each folder id in the context.
        final long[] folders = getFolders();
        for (long folderId : folders) {
            editor.withFolderAccessCheck(folderId);
        }
    }

    public abstract void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder callBackHolder, DataManager.Callback<DataManager.GetSenderInAddressBookListener> callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException;

    public List<String> getMailsIds() {
        // Returns a read-only view; lists from Arrays.asList are also fixed-size underneath.
        return Collections.unmodifiableList(mMailIds);
    }

    protected void setMailIds(List<String> mailIds) {
        this.mMailIds = mailIds;
    }

    public List<String> getThreadsIds() {
        return Collections.unmodifiableList(mThreadIds);
    }

    protected void setThreadsIds(List<String> threadsIds) {
        this.mThreadIds = threadsIds;
    }

    public abstract EntityAction.Entity getEntity();

    public abstract boolean isHeaderEdited(HeaderInfo info);

    public long[] getFolders() {
        // Returns a fresh copy, so changing the result leaves the context's array untouched.
        final long[] folders = mOperationContext.getFolders();
        return Arrays.copyOf(folders, folders.length);
    }

    protected abstract Editor<? extends Editor<?>> getMailsEditor(CommonDataManager dataManager);

    protected abstract Editor<? extends Editor<?>> getThreadsEditor(CommonDataManager dataManager);

    /**
     * Edits whole threads given by id; the ids come straight from the constructor.
     */
    public static class ThreadEditorFactory extends EditorFactory {
        private static final long serialVersionUID = 5777938110892858123L;

        public ThreadEditorFactory(String threadId, EditOperationContext context) {
            this(new String[]{threadId}, context);
        }

        public ThreadEditorFactory(String[] threadIds, EditOperationContext context) {
            super(context);
            // Arrays.asList returns a fixed-size list backed by the passed array.
            setThreadsIds(Arrays.asList(threadIds));
        }

        @Override
        protected Editor<? extends Editor<?>> getMailsEditor(CommonDataManager dataManager) {
            // Never reached from edit(), because this factory sets no mail ids.
            return null;
        }

        @Override
        protected Editor<? extends Editor<?>> getThreadsEditor(CommonDataManager dataManager) {
            final ThreadEditor editor = dataManager.getThreadManager().edit(getThreadsIds().toArray(new String[0]));
            // The editor returned by withSearchFolderContext is the one that gets the access
            // checks and is returned.
            final ThreadEditor threadEditor = editor.withSearchFolderContext(mOperationContext.isSearchContext());
            configureAccessChecks(threadEditor);
            return threadEditor;
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder callBackHolder, DataManager.Callback<DataManager.GetSenderInAddressBookListener> callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException {
            dataManager.checkThreadsSenderInAddressbook(callBackHolder, callback, handler, getThreadsIds().toArray(new String[0]));
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.THREAD;
        }

        @Override
        public boolean isHeaderEdited(HeaderInfo info) {
            // A header counts as edited when its thread id is among the targets.
            return getThreadsIds().contains(info.getThreadId());
        }
    }

    public static class MailsEditorFactory extends EditorFactory {
        private static final long serialVersionUID = -622402455529740785L;

        public MailsEditorFactory(String[] mailIds, List<MailBoxFolder> folders) {
            // Uses a fresh EditOperationContextImpl when the caller provides no context.
            this(mailIds, folders, new EditOperationContextImpl());
        }

        public MailsEditorFactory(String[] mailIds, List<MailBoxFolder> folders, EditOperationContext context) {
            super(context);
            setMailIds(Arrays.asList(mailIds));
            setFolders(folders);
        }

        public MailsEditorFactory(String mailId, EditOperationContext context) {
            // An empty folder list means edit() builds a mail editor rather than a folder editor.
            this(new String[]{mailId}, Collections.emptyList(), context);
        }

        @Override
        protected Editor<? extends Editor<?>> getMailsEditor(CommonDataManager dataManager) {
            final MailEditor editor = dataManager.getMailManager().edit(getMailsIds().toArray(new String[0]));
            // As in the thread factory, the search flag is applied first and then folder access
            // checks are added.
            final MailEditor mailEditor = editor.withSearchFolderContext(mOperationContext.isSearchContext());
            configureAccessChecks(mailEditor);
            return mailEditor;
        }

        @Override
        protected Editor<? extends Editor<?>> getThreadsEditor(CommonDataManager dataManager) {
            return null;
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder callBackHolder, DataManager.Callback<DataManager.GetSenderInAddressBookListener> callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException {
            dataManager.checkMailsSenderInAddressbook(callBackHolder, callback, handler, getMailsIds().toArray(new String[0]));
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.MAIL;
        }

        @Override
        public boolean isHeaderEdited(HeaderInfo info) {
            // Matches headers by mail message id.
            return getMailsIds().contains(info.getMailMessageId());
        }
    }

    /**
     * Mixes every kind of target. Unlike the other two factories, its mail and thread editors get
     * the search flag but no folder access checks.
     */
    public static class CommonEditorFactory extends EditorFactory {
        private static final long serialVersionUID = 2664497904382994250L;

        public CommonEditorFactory(EditOperationContext context, List<String> mailIds, List<String> threadIds, List<MetaThread> metaThreads, List<MailBoxFolder> folders) {
            super(context);
            setMailIds(mailIds);
            setThreadsIds(threadIds);
            setMetaThreadsInjection(metaThreads);
            setFolders(folders);
        }

        @Override
        protected Editor<? extends Editor<?>> getMailsEditor(CommonDataManager dataManager) {
            final MailEditor editor = dataManager.getMailManager().edit(getMailsIds().toArray(new String[0]));
            return editor.withSearchFolderContext(mOperationContext.isSearchContext());
        }

        @Override
        protected Editor<? extends Editor<?>> getThreadsEditor(CommonDataManager dataManager) {
            final ThreadEditor editor = dataManager.getThreadManager().edit(getThreadsIds().toArray(new String[0]));
            return editor.withSearchFolderContext(mOperationContext.isSearchContext());
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder callBackHolder, DataManager.Callback<DataManager.GetSenderInAddressBookListener> callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException {
            // When both lists are non-empty, both checks run with the same callback and handler,
            // threads first.
            if (!getThreadsIds().isEmpty()) {
                dataManager.checkThreadsSenderInAddressbook(callBackHolder, callback, handler, getThreadsIds().toArray(new String[0]));
            }

            if (!getMailsIds().isEmpty()) {
                dataManager.checkMailsSenderInAddressbook(callBackHolder, callback, handler, getMailsIds().toArray(new String[0]));
            }
        }

        @Override
        public boolean isHeaderEdited(HeaderInfo info) {
            // A header matches through either its mail id or its thread id.
            return getMailsIds().contains(info.getMailMessageId()) || getThreadsIds().contains(info.getThreadId());
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.COMMON;
        }
    }
}
