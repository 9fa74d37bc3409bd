/*
 * Shows one mail-filter fragment, editing or creating depending on the launching intent's action,
 * for the account named in the intent or else the current profile's login.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FilterEditFragment;
import ru.pelraro.fragments.mailbox.NewFilterFragment;

public class NewFilterActivity extends BaseMailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		
		// Fragments are added only on first creation, because after recreation the restored
		// fragment stays and adding again would duplicate it.
		if(savedInstanceState == null) {
			String account = getDataManager().getMailboxContext().getProfile().getLogin();
			if (getIntent() != null) {
				String accountFromIntent = getIntent().getStringExtra("account_name");
				// A missing or empty extra keeps the profile login.
				if(!TextUtils.isEmpty(accountFromIntent)) {
					account = accountFromIntent;
				}
				
				// Any other action adds no fragment, leaving the container empty.
				if(getIntent().getAction().equals(getString(R.string.action_edit_filter))) {
					addFragment(R.id.fragment_container, FilterEditFragment.newInstance(getIntent().getStringExtra("filter_id"), account));
				} else if(getIntent().getAction().equals(getString(R.string.action_add_filter))) {
					addFragment(R.id.fragment_container, NewFilterFragment.newInstance(account, getIntent().getStringArrayExtra("from_emails")));
				}
			}
		}
	}
}
