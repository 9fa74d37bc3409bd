/*
 * Header variant that puts the To addresses in the slot MailViewFragment uses for the sender and
 * binds From and CC in the other address blocks, using the from-to-sent layouts.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.header.HeaderInfo;

public class MailViewFromToFragment extends MailViewFragment {

    @Override
    protected void bindFromAddress(HeaderInfo headers, boolean isRemoveFrom) {
        // When isRemoveFrom is set, a label showing the to_is_empty string is passed along with
        // the To field.
        View label = isRemoveFrom ? createLabelView(R.string.to_is_empty) : null;
        findToBlock();
        bindAddressFieldWithViews(LetterViewType.TO, headers.getTo(), R.string.mailbox_to, getCommandsPanel(), label);
    }

    @Override
    protected void bindAddressBlocks() {
        if (getMailContent() != null) {
            findFromBlock();
            bindAddressField(LetterViewType.FROM, getMailContent().getFrom(), R.string.mailbox_from);
            findCcBlock();
            bindAddressField(LetterViewType.CC, getMailContent().getCC(), R.string.mailbox_cc);
            findCcDivider();

            // The top panel is hidden when CC is empty and the bottom panel when From is empty;
            // both tests treat null like an empty string.
            getTopPanel().setVisibility(TextUtils.isEmpty(getMailContent().getCC()) ? View.GONE : View.VISIBLE);

            findToDivider();
            getBottomPanel().setVisibility(TextUtils.isEmpty(getMailContent().getFrom()) ? View.GONE : View.VISIBLE);
        }
    }

    private View createLabelView(int stringId) {
        View label = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) label.findViewById(R.id.label)).setText(stringId);
        return label;
    }

    @Override
    protected boolean toggleHiddenBlock(boolean lessDisplayed) {
        // The second letter view follows the toggle only when the base class reports it handled
        // it, and is expanded when lessDisplayed is false.
        if (super.toggleHiddenBlock(lessDisplayed)) {
            getSecondLetterView().setExpanded(!lessDisplayed);
            getSecondLetterView().invalidate();
            return true;
        }
        return false;
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.mailview_header_from_to_sent;
    }

    @Override
    protected int getHiddenBlockLayoutRes() {
        return R.layout.hidden_block_from_to_sent;
    }

}
