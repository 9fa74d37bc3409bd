/*
 * Uses the base login screen with the native_login layout and sends taps on the sign-in button to
 * submitLogin. When login and password are both set on first creation, it starts sign-in without a
 * tap. The account type it reports is read from the "mailru_accountType" argument.
 */
package ru.pelraro.auth.webview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.auth.BaseLoginScreenFragment;

/**
 * The native password form an AUTHENTICATE message opens: login and password come from the
 * arguments; with both given, sign-in starts at once.
 */
public class NativeLoginFragment extends BaseLoginScreenFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        // The savedInstanceState check stops a recreated fragment, for example after rotation,
        // from signing in a second time. An empty login or password leaves the form waiting for
        // the user.
        if (savedInstanceState == null && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            startLogin();
        }
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.native_login;
    }

    @Override
    protected String getAccountType() {
        // Null when there are no arguments or the key is absent.
        return getArguments() == null ? null : getArguments().getString("mailru_accountType");
    }
}
