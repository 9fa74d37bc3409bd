package ru.pelraro.mailbox.content.impl;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * An edit (spam, unsubscribe...) of the items an editor factory names, carried around (e.g. in
 * dialog arguments) until it is executed. The name tells the operation in analytics.
 */
public abstract class EditOperation implements Serializable {

    private static final long serialVersionUID = 2651826254391436970L;

    private final EditorFactory mEditorFactory;
    private final String mName;

    protected EditOperation(EditorFactory editorFactory, String name) {
        mEditorFactory = editorFactory;
        mName = name;
    }

    public EditorFactory getEditorFactory() {
        return mEditorFactory;
    }

    public String getName() {
        return mName;
    }

    public abstract void execute(CommonDataManager dataManager, DataManager.Callback<DataManager.OnCompleteListener> onCompleteListenerCallback,
                                 AccessCallBackHolder accessCallBack) throws AccessibilityException;
}
