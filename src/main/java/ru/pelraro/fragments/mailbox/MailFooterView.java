/*
 * Footer for a shown mail with a sender name, a sender avatar, a description and one action
 * button, inflated from mailview_footer into this RelativeLayout. bind fills the sender parts from
 * a MailInfo and wires the button, while the description and button text are set separately.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.uikit.view.FontButton;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

public class MailFooterView extends RelativeLayout {

    private final TextView descriptionView;
    private final TextView fromNameView;
    private final FontButton actionButton;
    private final ImageView avatarView;

    private MailInfo mailInfo;
    private boolean bound;

    public MailFooterView(Context context) {
        super(context);
        View.inflate(context, R.layout.mailview_footer, this);
        descriptionView = (TextView) findViewById(R.id.footer_description);
        fromNameView = (TextView) findViewById(R.id.from_name);
        actionButton = (FontButton) findViewById(R.id.footer_button);
        avatarView = (ImageView) findViewById(R.id.avatar);
    }

    /**
     * mailInfo must be non-null, since its name and email are read at once; the listener goes to
     * the action button only.
     */
    public void bind(MailInfo mailInfo, OnClickListener listener) {
        this.mailInfo = mailInfo;
        actionButton.setOnClickListener(listener);
        fromNameView.setText(this.mailInfo.getName());
        loadAvatar(this.mailInfo.getEmail(), this.mailInfo.getName());
        bound = true;
    }

    public void setButtonText(String text) {
        actionButton.setText(text);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    private void loadAvatar(String email, String name) {
        // The avatar size dimension, truncated to whole pixels, goes into the URL; the image
        // request is keyed by email and also given the name.
        int size = (int) getResources().getDimension(R.dimen.account_avatar_size);
        String url = AvatarUrlCreator.createUrl(getContext(), email, name, size);
        ImageLoaderRepository.from(getContext())
                .getImageRequest(email)
                .load(avatarView, name, getContext(), url);
    }
}
