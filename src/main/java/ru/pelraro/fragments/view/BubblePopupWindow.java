/*
 * The constructor builds a vertical column of four text items in code and shows it as a
 * wrap-sized, focusable popup. Each item's click closes the popup and then runs its action, and
 * every action hands the address's email to the Listener. The mute item reads the address's muted
 * state once, when the popup is built.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AddressViewModel;

/**
 * Menu shown under a long-tapped address of the message header: copy the address, write to it,
 * find its mails, mute or unmute its notifications. Each choice closes the menu.
 */
public class BubblePopupWindow extends PopupWindow {

    /**
     * Applied on all four sides of each item after conversion from dp to pixels.
     */
    private static final int ITEM_PADDING_DP = 12;

    /**
     * Read for its muted state while building and for its email on each click.
     */
    private final AddressViewModel mAddress;
    private final Listener mListener;

    public BubblePopupWindow(Context context, AddressViewModel address, Listener listener) {
        super(context);
        mAddress = address;
        mListener = listener;
        // Content is built once here, so the mute label keeps the state from creation even if the
        // address changes later.
        setContentView(createContent(context));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    private View createContent(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(createItem(context, R.string.action_email_copy, new Runnable() {
            @Override
            public void run() {
                mListener.copyEmail(mAddress.getEmail());
            }
        }));
        content.addView(createItem(context, R.string.action_email_send, new Runnable() {
            @Override
            public void run() {
                mListener.sendEmail(mAddress.getEmail());
            }
        }));
        content.addView(createItem(context, R.string.action_email_find, new Runnable() {
            @Override
            public void run() {
                mListener.findEmail(mAddress.getEmail());
            }
        }));
        // The mute item offers the opposite of the address's current state.
        final boolean shouldMute = !mAddress.isMuted();
        content.addView(createItem(context,
                shouldMute ? R.string.massive_operation_mute : R.string.massive_operation_unmute, new Runnable() {
                    @Override
                    public void run() {
                        mListener.trackMuteFromMenu(mAddress.getEmail(), shouldMute);
                    }
                }));
        return content;
    }

    private TextView createItem(Context context, @StringRes int title, final Runnable action) {
        TextView item = new TextView(context);
        // At a density of 2.0, the 12dp come to 24px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_PADDING_DP,
                context.getResources().getDisplayMetrics()));
        item.setPadding(padding, padding, padding, padding);
        item.setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the action runs.
                dismiss();
                action.run();
            }
        });
        return item;
    }

    /**
     * Each callback gets the address's email; trackMuteFromMenu also gets the new mute state
     * wanted.
     */
    public interface Listener {
        void copyEmail(String email);

        void sendEmail(String email);

        void findEmail(String email);

        void trackMuteFromMenu(String address, boolean shouldMute);
    }
}
