/*
 * Decides whether images load, based on the "show_images_settings_pref" preference, and tells one
 * registered listener when that decision changes. The constructor turns the preference into a
 * LoadingPolicy through LoadingPolicyFactory and seeds imagesEnabled from it. The manager
 * registers itself, not the caller, as the policy's listener, so onShow and onHide pass only real
 * changes on. NEVER and ALWAYS give a fixed policy that never calls back, while WIFI re-evaluates
 * connection quality on every change reported by ConnectionClassManager.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import ru.pelraro.ConnectionAwareLoader;
import ru.pelraro.ConnectionClassManager;
import ru.pelraro.utils.Locator;

public class ImageLoaderModeManagerImpl implements ImageLoaderModeManager, ImageLoaderModeManager.Listener
{

	/**
	 * Chosen once in the constructor, so a later preference change does not reach this instance.
	 */
	private final LoadingPolicy loadingPolicy;
	private ImageLoaderModeManager.Listener listener;

	/**
	 * Changes only through onShow and onHide, so isActive never asks the policy again after
	 * construction.
	 */
	private boolean imagesEnabled;

	public ImageLoaderModeManagerImpl(@NonNull SharedPreferences preferences, @NonNull Context context)
	{
		loadingPolicy = LoadingPolicyFactory.from(preferences).createPolicy(context);
		imagesEnabled = loadingPolicy.isEnabled();
	}

	@Override
	public boolean isActive()
	{
		return imagesEnabled;
	}

	/**
	 * Only one listener is held, and a second call replaces the first.
	 */
	@Override
	public void addListener(@NonNull Listener listener)
	{
		this.listener = listener;
		loadingPolicy.setListener(this);
	}

	/**
	 * Only the currently held listener is detached; passing any other instance changes nothing and
	 * leaves the policy subscribed.
	 */
	@Override
	public void removeListener(@NonNull Listener listener)
	{
		if (this.listener == listener)
		{
			this.listener = null;
			loadingPolicy.setListener(null);
		}
	}

	/**
	 * Passes on only a false-to-true change, so a repeated show from the policy is dropped; onHide
	 * filters true-to-false the same way.
	 */
	@Override
	public void onShow()
	{
		if (!imagesEnabled)
		{
			imagesEnabled = true;
			if (listener != null)
			{
				listener.onShow();
			}
		}
	}

	@Override
	public void onHide()
	{
		if (imagesEnabled)
		{
			imagesEnabled = false;
			if (listener != null)
			{
				listener.onHide();
			}
		}
	}

	private interface LoadingPolicy
	{
		void setListener(ImageLoaderModeManager.Listener listener);

		boolean isEnabled();
	}

	enum LoadingPolicyFactory
	{
		NEVER
				{
					@Override
					LoadingPolicy createPolicy(Context context)
					{
						return new ConstantLoadingPolicy(false);
					}
				},
		WIFI
				{
					@Override
					LoadingPolicy createPolicy(Context context)
					{
						return new WifiLoadingPolicy(context);
					}
				},
		ALWAYS
				{
					@Override
					LoadingPolicy createPolicy(Context context)
					{
						return new ConstantLoadingPolicy(true);
					}
				};

		/**
		 * A missing preference falls back to WIFI; a stored string that names no constant makes
		 * valueOf throw IllegalArgumentException.
		 */
		public static LoadingPolicyFactory from(SharedPreferences preferences)
		{
			return valueOf(preferences.getString("show_images_settings_pref", WIFI.name()));
		}

		abstract LoadingPolicy createPolicy(Context context);
	}

	private static class WifiLoadingPolicy implements ConnectionClassManager.ConnectionClassListener, LoadingPolicy
	{
		/**
		 * Both loaders key their branches on this GOOD quality value.
		 */
		public static final ConnectionQuality quality = ConnectionQuality.GOOD;
		private final ConnectionClassManager connectionClassManager;
		private final ConnectionAwareLoader<Void> qualityLoader;
		private final ConnectionAwareLoader<Boolean> enabledLoader;

		private ImageLoaderModeManager.Listener listener;

		/**
		 * Two loaders share the same quality test: qualityLoader calls the listener through tasks,
		 * and enabledLoader returns a boolean for isEnabled.
		 */
		public WifiLoadingPolicy(Context context)
		{
			connectionClassManager = Locator.from(context).locate(ConnectionClassManager.class);
			qualityLoader = new ConnectionAwareLoader.ConnectionAwareLoaderBuilder<Void>(context)
					.whenQuality(quality, new EnableLoadingTask())
					.otherwise(new DisableLoadingTask())
					.build();

			enabledLoader = new ConnectionAwareLoader.ConnectionAwareLoaderBuilder<Boolean>(context)
					.whenQuality(quality, new ConstantCallable<>(true))
					.otherwise(new ConstantCallable<>(false))
					.build();
		}

		/**
		 * Stays subscribed to connection changes only while a listener is set; null unsubscribes.
		 */
		@Override
		public void setListener(ImageLoaderModeManager.Listener listener)
		{
			this.listener = listener;
			if (listener != null)
			{
				connectionClassManager.addListener(this);
			}
			else
			{
				connectionClassManager.removeListener(this);
			}
		}

		/**
		 * Each change reruns the tasks, which call onShow or onHide on the listener; the manager
		 * drops repeats.
		 */
		@Override
		public void onConnectionClassChanged(ConnectionQuality connectionClass)
		{
			qualityLoader.load();
		}

		/**
		 * Evaluates the current connection on every call, without caching the result.
		 */
		@Override
		public boolean isEnabled()
		{
			return enabledLoader.load();
		}

		private static class ConstantCallable<T> implements Callable<T>
		{

			private final T value;

			public ConstantCallable(T value)
			{
				this.value = value;
			}

			@Override
			public T call() throws Exception
			{
				return value;
			}
		}

		/**
		 * This task and EnableLoadingTask call the listener field directly, so they depend on it
		 * being set, which holds while setListener keeps the policy subscribed.
		 */
		private class DisableLoadingTask implements Callable
		{
			@Override
			public Object call() throws Exception
			{
				return disableLoading();
			}

			public Void disableLoading() throws Exception
			{
				listener.onHide();
				return null;
			}

		}

		private class EnableLoadingTask implements Callable
		{
			@Override
			public Object call() throws Exception
			{
				return enableLoading();
			}

			public Void enableLoading() throws Exception
			{
				listener.onShow();
				return null;
			}

		}
	}

	/**
	 * Ignores the listener because its answer never changes, so the manager gets no callbacks from
	 * it.
	 */
	private static class ConstantLoadingPolicy implements LoadingPolicy
	{

		private final boolean enabled;

		private ConstantLoadingPolicy(boolean enabled)
		{
			this.enabled = enabled;
		}

		@Override
		public void setListener(ImageLoaderModeManager.Listener listener)
		{
		}

		@Override
		public boolean isEnabled()
		{
			return enabled;
		}
	}
}
