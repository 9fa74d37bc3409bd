/*
 * Runs one interstitial ad through loading and showing as a view-less fragment, using
 * InterstitialShowStatus as a state machine whose impl runs on every setStatus. onCreate enters
 * LOADING_DATA, which asks the ads manager for the interstitial; onSuccess and onError then lead
 * to LOADING_ADS or FAILED. LOADING_ADS steps through the interstitial's providers and builds a
 * binder for each, and onAdShown or onAdHidden move on to READY or to the next provider. Two
 * main-looper timers bound the wait, and RETURN hands control back to the host through
 * ReturnCallback.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.InterstitialBinder;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "InterstitialsFragment")
public class InterstitialsFragment extends Fragment implements MailListCallback, AdsManager.AdsLoadListener
{

	private static final Log LOG = Log.getLog(InterstitialsFragment.class);

	private InterstitialBinder binder;

	private ReturnCallback callback;

	/**
	 * Starts as EMPTY, whose impl does nothing; every change must go through setStatus so the new
	 * state's impl runs.
	 */
	private InterstitialShowStatus status = InterstitialShowStatus.EMPTY;

	/**
	 * Stays null until onDataLoaded; getTimeRemaining treats null as no time left.
	 */
	@Nullable
	private Interstitial interstitial;

	private boolean activityReady;

	/**
	 * Copied from "start_time" when LOADING_DATA runs, so the deadline is measured from when
	 * newInstance ran, not from when loading started.
	 */
	private long loadTime;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The default is overwritten in onCreate from the "load_timeout" argument.
	 */
	private int timeoutMillis = 15000;

	/**
	 * Abandons a provider that takes too long; onAdHidden then re-enters LOADING_ADS, which tries
	 * the next provider.
	 */
	private final Runnable cancelTask = new Runnable()
	{

		@Override
		public void run()
		{
			LOG.d("mBinder.cancel()");
			binder.cancel();
			onAdHidden();
		}
	};

	/**
	 * Bounds the whole load: when it fires, the state becomes FAILED whatever stage was reached.
	 */
	private final Runnable resumeTimeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			LOG.d("change status to FAILED on ResumeTimeout task");
			setStatus(InterstitialShowStatus.FAILED);
		}
	};

	/**
	 * The creation time is recorded here, so any delay before the fragment starts counts against
	 * the interstitial's own timeout.
	 */
	public static InterstitialsFragment newInstance(InterstitialAdvertisingContentInfo params, boolean loadImmediately, int timeout)
	{
		InterstitialsFragment fragment = new InterstitialsFragment();
		Bundle args = new Bundle();
		args.putSerializable("interstitial_params", params);
		args.putBoolean("load_immediately", loadImmediately);
		args.putLong("start_time", System.currentTimeMillis());
		args.putInt("load_timeout", timeout);
		fragment.setArguments(args);
		return fragment;
	}

	public static void show(BaseMailActivity activity, InterstitialAdvertisingContentInfo params, boolean loadImmediate)
	{
		if(canShow(activity))
		{
			InterstitialsFragment fragment = newInstance(params, loadImmediate, getTimeoutForLocation(params.getLocation()));
			activity.addFragment(fragment, "INTERSTITIAL");
		}
	}

	public static boolean canShow(Context context)
	{
		return ru.pelraro.util.FeatureCheck.isEnabled() && BaseSettingsActivity.isAdsEnabled(context);
	}

	/**
	 * SPLASH gets 5000 ms; every other location gets 15000 ms.
	 */
	private static int getTimeoutForLocation(Advertising.Location location)
	{
		switch (location)
		{
			case SPLASH:
				return 5000;
			default:
				return 15000;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The timeout must be read before entering LOADING_DATA, because that state's impl starts
		// loading and posts resumeTimeoutTask with timeoutMillis.
		timeoutMillis = getArguments().getInt("load_timeout");
		setStatus(InterstitialShowStatus.LOADING_DATA);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The callback is set only if the host implements ReturnCallback, which RETURN then calls.
		if (context instanceof InterstitialsFragment.ReturnCallback)
		{
			callback = (InterstitialsFragment.ReturnCallback) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Pending timers are removed so neither task fires once the fragment is detached.
		removeTimeoutCallbacks();
	}

	/**
	 * Removing first restarts the timer instead of leaving two runs of the same task pending.
	 */
	private void postTimeout(Runnable task, long timeOut)
	{
		LOG.d("postTimeout " + timeOut);
		handler.removeCallbacks(task);
		handler.postDelayed(task, timeOut);
	}

	private void removeTimeoutCallbacks()
	{
		LOG.d("remove timeout callbacks");
		handler.removeCallbacks(cancelTask);
		handler.removeCallbacks(resumeTimeoutTask);
	}

	/**
	 * The field is assigned before impl runs because impl may call setStatus again. For example,
	 * FAILED with load_immediately moves straight on to RETURN, and the final value is RETURN.
	 */
	private void setStatus(InterstitialShowStatus status)
	{
		LOG.d("change status to " + status);
		this.status = status;
		status.impl(this);
	}

	/**
	 * Lets a host that did not ask for load_immediately show the ad later; this works only from
	 * READY and reports whether showing started.
	 */
	public boolean tryShow()
	{
		if (status == InterstitialShowStatus.READY)
		{
			setStatus(InterstitialShowStatus.SHOWN);
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the ads with this fragment as the single-command listener, skipping the listed
	 * access checks, then arms resumeTimeoutTask for the full timeoutMillis; an
	 * AccessibilityException is rethrown unchecked.
	 */
	private void loadAds()
	{
		InterstitialAdvertisingContentInfo info = (InterstitialAdvertisingContentInfo) getArguments().getSerializable("interstitial_params");
		try
		{
			MailApplication app = (MailApplication) getActivity().getApplication();
			app.getDataManager().getAdsManager().refresh(info)
					.withSingleCommandCompleteListener(this)
					.withoutAuthorizedAccessCheck()
					.withoutDataManagerCheck()
					.withoutAllFoldersAccessCheck()
					.load();
			postTimeout(resumeTimeoutTask, timeoutMillis);
		}
		catch (AccessibilityException e)
		{
			throw new RuntimeException("Wtf ???", e);
		}
	}

	@Override
	public void onAdShown()
	{
		// Both timers are cleared before READY so neither can fail or cancel an ad that is ready.
		removeTimeoutCallbacks();
		setStatus(InterstitialShowStatus.READY);
	}

	@Override
	public void onAdHidden()
	{
		setStatus(InterstitialShowStatus.LOADING_ADS);
	}

	@Override
	public void onListRefreshed()
	{
		setStatus(InterstitialShowStatus.RETURN);
	}

	/**
	 * Results are used only while still in LOADING_DATA, so one arriving after a timeout has moved
	 * the state on is dropped.
	 */
	@Override
	public void onSuccess(AdvertisingContent<?> data)
	{
		if (status == InterstitialShowStatus.LOADING_DATA)
		{
			onDataLoaded(data);
		}
	}

	@Override
	public void onError()
	{
		if (status == InterstitialShowStatus.LOADING_DATA)
		{
			setStatus(InterstitialShowStatus.FAILED);
		}
	}

	/**
	 * Re-arms resumeTimeoutTask with the time left in place of the fixed timeout. For example,
	 * with a start_time of 10000, an interstitial timeout of 8000 and a current time of 13000,
	 * 5000 ms remain, so the timer is posted for 5000 and loading moves on to LOADING_ADS. At a
	 * current time of 19000 the result is -1000, so the timers are cleared and the state goes to
	 * RETURN.
	 */
	private void onDataLoaded(AdvertisingContent<?> content)
	{
		interstitial = (Interstitial) content;
		if (hasTimeRemaining())
		{
			long timeRemaining = getTimeRemaining();
			LOG.d("onDataLoadedOk, timeRemains : " + timeRemaining);
			postTimeout(resumeTimeoutTask, timeRemaining);
			setStatus(InterstitialShowStatus.LOADING_ADS);
		}
		else
		{
			removeTimeoutCallbacks();
			setStatus(InterstitialShowStatus.RETURN);
		}
	}

	/**
	 * Builds the binder from the current provider type's factory and starts its load, arming
	 * cancelTask only if the provider's delay timeout is positive. With no provider, no context or
	 * no time left, it goes straight to RETURN.
	 */
	private void createBinder(Interstitial interstitial)
	{
		AdsProvider provider = interstitial.getCurrent();
		Context ctx = getContext();
		// The previous provider's cancel timer goes in every case, also when no binder follows.
		handler.removeCallbacks(cancelTask);
		if (provider != null && ctx != null && hasTimeRemaining())
		{
			LOG.d("Create interstitial binder");
			binder = interstitial.getCurrent().getType().getBinderFactory()
					.createInterstitialsBinder(getActivity(), interstitial, this);
			binder.load();
			if (provider.getDelayTimeout() > 0)
			{
				postTimeout(cancelTask, provider.getDelayTimeout());
			}
		}
		else
		{
			setStatus(InterstitialShowStatus.RETURN);
		}
	}

	private boolean hasTimeRemaining()
	{
		return getTimeRemaining() > 0;
	}

	/**
	 * A non-positive interstitial timeout means no limit and returns Integer.MAX_VALUE; otherwise
	 * the result is the deadline minus the current time, which can be negative.
	 */
	private long getTimeRemaining()
	{
		if (interstitial == null)
		{
			LOG.d("mInterstitial == null");
			return 0;
		}
		if (interstitial.getTimeout() <= 0)
		{
			LOG.d("mInterstitial.getTimeout() <= 0");
			return Integer.MAX_VALUE;
		}
		else
		{
			LOG.d("mTotalLoadTime = " + loadTime);
			LOG.d("mInterstitial.getTimeout() = " + interstitial.getTimeout());
			long timeMillis = System.currentTimeMillis();
			LOG.d("timeMillis = " + timeMillis);
			long result = loadTime + interstitial.getTimeout() - timeMillis;
			LOG.d("else result = " + result);
			return result;
		}
	}

	private boolean isActivityReady()
	{
		return activityReady;
	}

	/**
	 * If the ad is already READY it shows now; otherwise READY's impl checks this flag when that
	 * state is entered.
	 */
	public void onActivityReady()
	{
		activityReady = true;
		if (status == InterstitialShowStatus.READY)
		{
			setStatus(InterstitialShowStatus.SHOWN);
		}
	}

	enum InterstitialShowStatus
	{
		EMPTY
				{
					@Override
					void impl(InterstitialsFragment fragment)
					{
						/* no-op */
					}
				},
		LOADING_DATA
				{
					@Override
					void impl(InterstitialsFragment fragment)
					{
						LOG.d("loading data from DB");
						fragment.loadTime = fragment.getArguments().getLong("start_time");
						fragment.loadAds();
					}
				},
        LOADING_ADS
                {
                    @Override
                    void impl(InterstitialsFragment fragment)
                    {
                        Interstitial interstitial = fragment.interstitial;
                        if (interstitial == null)
                        {
                            fragment.setStatus(FAILED);
                        }
                        else
                        {
                            // moveToNext advances the current provider; once the providers run
                            // out, the state becomes FAILED.
                            boolean moveToNext = interstitial.moveToNext();
                            LOG.d("moveToNext : " + moveToNext);
                            LOG.d("Providers : " + Arrays.toString(interstitial.getProviders().toArray()));
                            if (moveToNext)
                            {
                                fragment.createBinder(interstitial);
                            }
                            else
                            {
                                fragment.setStatus(FAILED);
                            }
                        }
                    }
                },
		READY
				{
					@Override
					void impl(InterstitialsFragment fragment)
					{
						// The ad shows on its own only with load_immediately and a ready activity,
						// and only if time remains and the activity is on top, or else the state
						// becomes FAILED. Without those conditions the state stays READY until
						// tryShow.
						if (fragment.getArguments().getBoolean("load_immediately") && fragment.isActivityReady())
						{
							if (!fragment.hasTimeRemaining() || !isActivityVisible(fragment.getActivity()))
							{
								fragment.setStatus(FAILED);
							} else {
								fragment.setStatus(SHOWN);
							}
						}
					}

					private boolean isActivityVisible(@Nullable Activity activity)
					{
						return activity != null && ((MailApplication)activity.getApplication()).getLifecycleHandler().isActivityOnTop(activity);
					}
				},
		SHOWN
				{
					@Override
					void impl(InterstitialsFragment mInterstitialsFragment)
					{
						// Relies on the binder that createBinder made for the provider that
						// reached READY.
						mInterstitialsFragment.binder.show();
					}
				},
		FAILED
				{
					@Override
					void impl(InterstitialsFragment fragment)
					{
						// Only cancelTask is removed here; the current binder, if any, is
						// cancelled. The fragment returns to the host by itself only with
						// load_immediately, and otherwise stays FAILED.
						fragment.handler.removeCallbacks(fragment.cancelTask);
						if (fragment.binder != null)
						{
							fragment.binder.cancel();
						}

						if (fragment.getArguments().getBoolean("load_immediately"))
						{
							fragment.setStatus(RETURN);
						}
					}
				},
		RETURN
				{
					@Override
					void impl(InterstitialsFragment fragment)
					{
						// Requires the host activity to implement ReturnCallback, since the
						// callback is set only in onAttach.
						fragment.callback.onReturn();
					}
				};

		abstract void impl(InterstitialsFragment fragment);
	}

	public interface ReturnCallback
	{
		void onReturn();
	}
}
