package ru.pelraro.mailbox.content.header.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.header.HeaderInfo;

/**
 * Decides which screen opens a header; travels with the header, so it is Parcelable and
 * Serializable.
 */
public interface IntentCreator extends Parcelable, Serializable {

    Intent createIntent(Context context, HeaderInfo headerInfo);
}
