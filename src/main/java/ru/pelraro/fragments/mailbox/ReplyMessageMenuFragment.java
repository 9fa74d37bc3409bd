/*
 * Supplies the reply menu layout and wires its reply, reply all and forward buttons. Each press
 * first closes the actions panel and then hands the action to the host activity, so the menu is
 * already hidden when the host reacts.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import com.my.mail.R;

import ru.pelraro.ui.ReplyActionsListener;

/**
 * Message menu with reply, reply all and forward; the host activity carries them out.
 */
public class ReplyMessageMenuFragment extends MessageMenuFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.reply_message_menu;
    }

    @Override
    protected void bindActions(View view) {
        view.findViewById(R.id.message_menu_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order for all three buttons: hide the panel, then call the host.
                hideMenu();
                getListener().onReplyClicked();
            }
        });
        view.findViewById(R.id.message_menu_reply_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                getListener().onReplyAllClicked();
            }
        });
        view.findViewById(R.id.message_menu_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                getListener().onForwardClicked();
            }
        });
    }

    /**
     * The host activity must implement ReplyActionsListener.
     */
    private ReplyActionsListener getListener() {
        // The cast runs on every click, so a host that lacks ReplyActionsListener fails with
        // ClassCastException only when a button is pressed, not when the fragment is attached.
        return (ReplyActionsListener) getActivity();
    }
}
