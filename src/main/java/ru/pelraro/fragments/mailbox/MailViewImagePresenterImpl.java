/*
 * Tracks whether blocked images in a mail view are shown, driving a ThreadActionsListener view and
 * registering itself with a ListenerRegistry. The shared state is paused and imagesRequested.
 * paused is set by showImages, cleared by resume, and it is the only value saved and restored
 * through State. imagesRequested is set by canRestore; after that, onShow and onHide re-send the
 * unblocked or blocked calls to the view.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

class MailViewImagePresenterImpl implements ListenerRegistry.Listener, ViewStateHolder {
	private final ListenerRegistry imageLoader;
	private final ThreadActionsListener view;
	/**
	 * Becomes true in showImages and false in resume. Being volatile, a write from one thread is
	 * seen by reads on another.
	 */
	private volatile boolean paused;
	private boolean imagesRequested;

	@Override
	public Parcelable saveState() {
		return createState();
	}

	public MailViewImagePresenterImpl(ListenerRegistry imageLoader, ThreadActionsListener view) {
		this.view = view;
		this.imageLoader = imageLoader;
	}

	@Override
	public void clearState() {
		// Registers with the registry only while not paused.
		if (!paused) {
			imageLoader.addListener(this);
		}
	}

	@Override
	public boolean canRestore() {
		// Set on every call and never cleared here; it turns on the view updates in onShow and
		// onHide.
		imagesRequested = true;
		boolean pending = imageLoader.isActive();
		// Nothing pending and not paused: images are reported blocked and false is returned
		if (!pending && !paused) {
			view.onImagesBlocked();
		}
		// Equals pending || paused, so it is true exactly when the images were not reported blocked.
		return !(!pending && !paused);
	}

	@Override
	public void showImages() {
		// The view callbacks run only on the first call; repeated calls only keep the flag set.
		if (!paused) {
			view.onImagesUnblocked();
			view.reloadBody();
			// Unregisters because images are now shown; the flag set below keeps clearState from
			// registering again.
			imageLoader.removeListener(this);
		}
		paused = true;
	}

	@Override
	public void resume() {
		paused = false;
		// Unregisters even if this presenter was never registered.
		imageLoader.removeListener(this);
	}

	public State createState() {
		return new State(paused);
	}

	@Override
	public void restoreState(@NonNull Parcelable parcelable) {
		this.paused = ((State) parcelable).paused;
	}

	@Override
	public void onShow() {
		// Does nothing until canRestore has been called at least once.
		if (imagesRequested) {
			view.onImagesUnblocked();
			view.reloadBody();
		}
	}

	@Override
	public void onHide() {
		if (imagesRequested) {
			view.onImagesBlocked();
		}

	}

	public static class State implements Parcelable {
		private final boolean paused;

		private State(boolean paused) {
			this.paused = paused;
		}

		protected State(Parcel in) {
			// A zero byte reads as false and any other byte as true, matching the 1/0 written by
			// writeToParcel.
			paused = in.readByte() != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte((byte) (paused ? 1 : 0));
		}

		@Override
		public int describeContents() {
			// No file descriptors are carried, so no content flags are set.
			return 0;
		}

		public static final Creator<State> CREATOR = new Creator<State>() {
			@Override
			public State createFromParcel(Parcel in) {
				return new State(in);
			}

			@Override
			public State[] newArray(int size) {
				return new State[size];
			}
		};
	}
}
