package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The app's own snack bar: a message and one action button in a row. Snack bar behaviours find it
 * among the coordinator's children by this type.
 */
public class MailSnackBarLayout extends LinearLayout {

    private TextView mMessageView;
    private Button mButtonView;

    public MailSnackBarLayout(Context context) {
        super(context);
    }

    public MailSnackBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailSnackBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMessageView = (TextView) findViewById(R.id.snackbar_text);
        mButtonView = (Button) findViewById(R.id.snackbar_action);
    }

    public TextView getMessageView() {
        return mMessageView;
    }

    public Button getButtonView() {
        return mButtonView;
    }
}
