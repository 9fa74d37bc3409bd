package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Progress dialog of an edit operation; the EditorFactory that names the edited items travels in
 * the arguments under "editor_factory".
 */
public abstract class EditorFactoryDialog extends BaseProgressDialog {

    protected static Bundle createArguments(EditorFactory factory) {
        Bundle arguments = createArguments(0, com.my.mail.R.string.operation_is_in_progress);
        arguments.putSerializable("editor_factory", factory);
        return arguments;
    }

    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }
}
