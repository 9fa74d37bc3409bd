package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Locale;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * Builds the address of the avatar of a mail address on the mail API host: /avatar/{address}
 * with the side in pixels and, when known, the display name (the server draws a letter avatar
 * from it when the address has no picture).
 */
public final class AvatarUrlCreator {

    /**
     * Avatar sides the server serves.
     */
    public enum AvatarSize {
        IMAGE_SIZE_180x180(180);

        private final int mSize;

        AvatarSize(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }
    }

    private AvatarUrlCreator() {
    }

    /**
     * The avatar address, or null without a mail address (the default avatar is shown then).
     */
    @Nullable
    public static String createUrl(Context context, @Nullable String email, @Nullable String name, int size) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        Uri.Builder builder = new PreferenceHostProvider(context.getApplicationContext(), "new_mail_api",
                R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host).getUrlBuilder();
        builder.appendPath("avatar").appendPath(email.trim().toLowerCase(Locale.ROOT))
                .appendQueryParameter("size", String.valueOf(size));
        if (!TextUtils.isEmpty(name)) {
            builder.appendQueryParameter("name", name.trim());
        }
        return builder.build().toString();
    }

    /**
     * Like {@link #createUrl}, with the display name made of the first and the last name.
     */
    @Nullable
    public static String create(Context context, @Nullable String email, @Nullable String lastName,
                                @Nullable String firstName, int size) {
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            name.append(firstName.trim());
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        return createUrl(context, email, name.toString(), size);
    }
}
