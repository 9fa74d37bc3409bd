/*
 * Lets the ads library's full-screen ad activity join a stacked lifecycle; an empty stack changes
 * nothing here, and finishIfNotFinishing skips a second finish() call.
 */
package ru.pelraro.fragments.mailbox;

import com.google.android.gms.ads.AdActivity;

import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;

public class GoogleInterstitialActivity extends AdActivity implements StackedActivityLifecycleHandler.StackedActivity
{

	@Override
	public void onStackEmpty()
	{
		//no - op
	}

	@Override
	public void finishIfNotFinishing()
	{
		if(!isFinishing())
		{
			finish();
		}
	}
}
