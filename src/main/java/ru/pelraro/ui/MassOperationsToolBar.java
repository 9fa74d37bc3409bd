/*
 * A toolbar for actions on a selection that slides in and out vertically. ToolBarMenuBuilder,
 * obtained from beginMenu, fills a main button or status text and an overflow menu, whose clicks
 * run each ToolBarAction's command against the ToolBarCallback. show and hide go through
 * StateMachine, which drives VisibilityAnimator and holds back a request that arrives
 * mid-animation until the animator reports the end. VisibilityAnimator moves the bar by its own
 * height in hideDirection over 250 ms and notifies its listeners. onLayout re-applies the resting
 * position once the height is known.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.my.mail.R;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.config.translations.TranslationUtils;
import ru.pelraro.fragments.view.massops.MassOperationsConfigurator;
import ru.pelraro.fragments.view.massops.ToolBarAction;
import ru.pelraro.mailapp.AppResources;
import ru.pelraro.mailbox.content.Configuration;

public class MassOperationsToolBar extends Toolbar {
	
	/**
	 * Direction the bar leaves in; the offset is one bar height, negative for UP and positive for
	 * DOWN, e.g. a 56 px bar hides at -56 or +56.
	 */
	public enum HideDirection {
		UP {
			@Override
			float getHideDy(@NonNull View toolbar) {
				return -toolbar.getHeight();
			}
		},
		DOWN {
			@Override
			float getHideDy(@NonNull View toolbar) {
				return toolbar.getHeight();
			}
		};

		/**
		 * Maps the styleable int to a constant by position: 0 is UP, 1 is DOWN; any other value
		 * throws ArrayIndexOutOfBoundsException.
		 */
		static HideDirection fromOrdinal(int ordinal) {
			return HideDirection.values()[ordinal];
		}

		abstract float getHideDy(@NonNull View toolbar);
	}

	/**
	 * HIDDEN and SHOWN are resting states; HIDING and SHOWING are animations in progress. A
	 * request made during an animation is stored in pendingState, where a later one replaces an
	 * earlier one, and replayed when the animator reports onShown or onHidden.
	 */
	private static class StateMachine implements StateListener {

		enum State {
			HIDDEN, HIDING, SHOWN, SHOWING
		}

		private State state = State.HIDDEN;
		@Nullable
		private State pendingState = null;
		private final VisibilityAnimator animator;

		StateMachine(@NonNull VisibilityAnimator animator) {
			this.animator = animator;
			animator.addListener(this);
		}

		void show() {
			if (state == State.HIDDEN) {
				animator.showInstantly();
				state = State.SHOWN;
			} else if (state == State.HIDING) {
				pendingState = State.HIDDEN;
			}
		}

		/**
		 * From SHOWN it hides at once; during SHOWING the hide waits until onShown; in HIDDEN or
		 * HIDING nothing happens.
		 */
		void hide() {
			if (state == State.SHOWN) {
				animator.hideInstantly();
				state = State.HIDDEN;
			} else if (state == State.SHOWING) {
				pendingState = State.HIDDEN;
			}
		}

		/**
		 * From HIDDEN it starts the show animation; during HIDING it queues SHOWING, which begins
		 * once the hide finishes; SHOWN and SHOWING are left as they are.
		 */
		void animateShow() {
			if (state == State.HIDDEN) {
				state = State.SHOWING;
				animator.show();
			} else if (state == State.HIDING) {
				pendingState = State.SHOWING;
			}
		}

		/**
		 * Mirror of animateShow: it starts hiding from SHOWN and queues HIDING during SHOWING.
		 */
		void animateHide() {
			if (state == State.SHOWN) {
				state = State.HIDING;
				animator.hide();
			} else if (state == State.SHOWING) {
				pendingState = State.HIDING;
			}
		}

		@Override
		public void onShown() {
			// state is set first so the SHOWN branches of hide and animateHide apply during
			// replay; pendingState is cleared only after the replay.
			state = State.SHOWN;
			if (pendingState == State.HIDDEN) {
				hide();
			} else if (pendingState == State.HIDING) {
				animateHide();
			}
			pendingState = null;
		}

		@Override
		public void onHidden() {
			state = State.HIDDEN;
			if (pendingState == State.SHOWN) {
				show();
			} else if (pendingState == State.SHOWING) {
				animateShow();
			}
			pendingState = null;
		}

		State getState() {
			return state;
		}
	}

	public interface ToolBarCallback {
        void onOverflowOpen();

        void onDelete();

        void onMove();

        void onMarkRead();

        void onSelectAll();

        void onSelectionCleared();

        void onMarkUnread();

        void onMenuOpened();

        void onToolBarShown();

        void onEnterEditMode();

        void onNotificationsMuted(boolean muted);
    }

	/**
	 * Writes straight into the enclosing toolbar's views and menu; the main button and the status
	 * text are shown one at a time, whichever setter ran last.
	 */
	public class ToolBarMenuBuilder {

		private class ExecuteOnClickListener implements OnClickListener {

			private final ToolBarAction action;

			public ExecuteOnClickListener(ToolBarAction action) {
				this.action = action;
			}

			@Override
			public void onClick(View v) {
				// With no callback set, a click does nothing.
				if (MassOperationsToolBar.this.toolBarCallback != null) {
					action.getCommand().execute(toolBarCallback);
				}
			}
		}

		private class ExecuteMenuItemListener implements MenuItem.OnMenuItemClickListener {
			private final ToolBarAction action;

			public ExecuteMenuItemListener(ToolBarAction action) {
				this.action = action;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (MassOperationsToolBar.this.toolBarCallback != null) {
					action.getCommand().execute(toolBarCallback);
				}
				// The click counts as handled even when no callback is set.
				return true;
			}
		}

		public ToolBarMenuBuilder setMainText(@NonNull String unreadText) {
			MassOperationsToolBar.this.unreadText.setText(unreadText);
			MassOperationsToolBar.this.unreadText.setVisibility(VISIBLE);
			MassOperationsToolBar.this.mainButton.setVisibility(GONE);
			return this;
		}

		public ToolBarMenuBuilder setMainAction(ToolBarAction action) {
			MassOperationsToolBar.this.unreadText.setVisibility(GONE);
			MassOperationsToolBar.this.mainButton.setVisibility(VISIBLE);
			MassOperationsToolBar.this.mainButton.setEnabled(true);
			TranslationUtils.setText(mainButton, action.getTitle());
			MassOperationsToolBar.this.mainButton.setOnClickListener(new ExecuteOnClickListener(action));
			return this;
		}

		public ToolBarMenuBuilder setCheckedMainAction(ToolBarAction action) {
			MassOperationsToolBar.this.unreadText.setVisibility(GONE);
			MassOperationsToolBar.this.mainButton.setVisibility(VISIBLE);
			// A checked main action shows its title but is disabled and has no click listener.
			MassOperationsToolBar.this.mainButton.setEnabled(false);
			TranslationUtils.setText(mainButton, action.getTitle());
			MassOperationsToolBar.this.mainButton.setOnClickListener(null);
			return this;
		}

		public ToolBarMenuBuilder addOverflowAction(ToolBarAction action, boolean disabled) {
			MenuItem item = MassOperationsToolBar.this.getMenu().add(action.getTitle());
			item.setOnMenuItemClickListener(new ExecuteMenuItemListener(action));
			// disabled is inverted into setEnabled, so passing true greys the item out.
			item.setEnabled(!disabled);
			return this;
		}
	}

	private TextView unreadText;
	private TextView mainButton;
	@Nullable
	private ToolBarCallback toolBarCallback;
	/**
	 * DOWN when built without attributes; readAttributes replaces it, giving UP when the attribute
	 * is absent because getInt defaults to 0.
	 */
	private HideDirection hideDirection = HideDirection.DOWN;
	private final VisibilityAnimator visibilityAnimator = new VisibilityAnimator();
	/**
	 * Field order matters: visibilityAnimator must already exist when StateMachine's constructor
	 * registers on it.
	 */
	private final StateMachine stateMachine = new StateMachine(visibilityAnimator);
	/**
	 * Opens the overflow menu and reports onMenuOpened; bindOverflowClick attaches it to the menu
	 * view's first child.
	 */
	private OnClickListener overflowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverflowMenu();
            if (toolBarCallback != null) {
                toolBarCallback.onMenuOpened();
            }
        }
    };

	public MassOperationsToolBar(Context context) {
		super(context);
		init();
	}

	public MassOperationsToolBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
		init();
	}

	public MassOperationsToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs, defStyleAttr);
		init();
	}

	private void readAttributes(@Nullable AttributeSet attrs, int defStyleAttr) {
		if (attrs != null) {
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, AppResources.styleable.MassOperationsToolBar, defStyleAttr, 0);

			hideDirection = HideDirection.fromOrdinal(a.getInt(0, 0));

			a.recycle();
		}
	}

	private void init() {
		setNavigationIcon(null);
		initViews();
		registerAnimatorListener();
		updateBackground();
	}

	private void updateBackground() {
		if (getBackground() != null) {
			// mutate gives this view its own drawable state, so recolouring in setBarColor doesn't
			// change other views that share the same background.
			setBackground(getBackground().mutate());
		}
	}


	private void registerAnimatorListener() {
		visibilityAnimator.addListener(new StateListener() {
			@Override
			public void onShown() {
				if (toolBarCallback != null) {
					toolBarCallback.onToolBarShown();
				}
			}

			@Override
			public void onHidden() {
			}
		});
	}

	private void initViews() {
		// Inflated with no parent, so layout params are set by hand before it is added as the
		// child holding the status text and the main button.
		ViewGroup mainContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.meta_thread_toolbar_main_container, null);
		mainContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		unreadText = (TextView) mainContainer.findViewById(R.id.unread_text);
		mainButton = (TextView) mainContainer.findViewById(R.id.main_button);
		addView(mainContainer);
	}

	/**
	 * Colours missing from the configuration fall back to white or resource colours; a checked
	 * configuration always gives the main button the disabled colour.
	 */
	public void applyColors(MassOperationsConfigurator config) {
		Configuration.MassOperationsToolbarColors colors = config.getColors();
		if (colors.getBackgroundColor() != null) {
			setBarColor(colors.getBackgroundColor());
		} else {
			setBarColor(Color.WHITE);
		}
		if (config.isChecked()) {
			mainButton.setTextColor(ContextCompat.getColor(getContext(), R.color.contrast_primary_disabled));
		} else {
			if (colors.getButtonColor() != null) {
				mainButton.setTextColor(colors.getButtonColor());
			} else {
				mainButton.setTextColor(ContextCompat.getColor(getContext(), R.color.contrast_primary));
			}
		}
		if (colors.getInactiveTextColor() != null) {
			unreadText.setTextColor(colors.getInactiveTextColor());
		} else {
			unreadText.setTextColor(ContextCompat.getColor(getContext(), R.color.meta_thread_toolbar_unread_text));
		}
	}

	private void setBarColor(@ColorInt int color) {
		// Only the layer with id background is recoloured, keeping the other layers; a
		// LayerDrawable without that layer is left unchanged, and any other background is replaced
		// by a plain colour.
		if (getBackground() instanceof LayerDrawable) {
			GradientDrawable solidDrawable = (GradientDrawable) ((LayerDrawable) getBackground()).findDrawableByLayerId(R.id.background);
			if (solidDrawable != null) {
				solidDrawable.setColor(color);
			}
		} else {
			setBackgroundColor(color);
		}
	}

	public void setToolBarCallback(@Nullable ToolBarCallback callback) {
		toolBarCallback = callback;
	}

	/**
	 * Always animated; StateMachine reaches its instant show and hide only when replaying pending
	 * requests.
	 */
	public void hide() {
		stateMachine.animateHide();
	}

	public void show() {
		stateMachine.animateShow();
	}

	/**
	 * Clears only the overflow items; the main button or text keeps what the previous build set
	 * until a setter is called.
	 */
	public ToolBarMenuBuilder beginMenu() {
		getMenu().clear();
		return new ToolBarMenuBuilder();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The hide offset depends on the bar's height, so resting states are re-applied after each
		// layout and running animations are left alone. Skipped in the layout editor.
		if (!isInEditMode()) {
			if (stateMachine.getState() == StateMachine.State.HIDDEN) {
				visibilityAnimator.hideInstantly();
			} else if (stateMachine.getState() == StateMachine.State.SHOWN) {
				visibilityAnimator.showInstantly();
			}
			bindOverflowClick();
		}
	}

	/**
	 * Binds the listener to the first child of the first ActionMenuView found, then stops; it runs
	 * on every layout, so a child created after a menu rebuild is bound too.
	 */
	private void bindOverflowClick() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ActionMenuView) {
                ActionMenuView actionMenuView = (ActionMenuView) getChildAt(i);
				if (actionMenuView.getChildCount() > 0) {
                    actionMenuView.getChildAt(0).setOnClickListener(overflowClickListener);
				}
				break;
			}
		}
	}

	/**
	 * Listeners are kept in a HashSet, so the order in which the state machine and the toolbar's
	 * own listener are told isn't fixed, and a listener added twice is called once.
	 */
	private class VisibilityAnimator {

        private final Set<StateListener> listeners = new HashSet<>();
        private final Runnable showEndAction = new Runnable() {
            @Override
            public void run() {
                VisibilityAnimator.this.notifyShown();
            }
        };
        private final Runnable hideEndAction = new Runnable() {
            @Override
            public void run() {
                // INVISIBLE is set only when the slide finishes, so the bar stays visible while it
                // moves out.
                MassOperationsToolBar.this.setVisibility(INVISIBLE);
                VisibilityAnimator.this.notifyHidden();
            }
        };
        @Nullable
        private ViewPropertyAnimator animation;

        void addListener(@NonNull StateListener listener) {
            listeners.add(listener);
        }

        /**
         * Starts from the hidden position so the slide covers the full height, then animates
         * translationY to 0 over 250 ms.
         */
        void show() {
            hideInstantly();
            MassOperationsToolBar.this.setVisibility(VISIBLE);

            animation = MassOperationsToolBar.this.animate()
                    .translationY(0)
                    .withEndAction(showEndAction)
                    .setDuration(250);
            animation.start();
        }

        void showInstantly() {
            cancelAnimation();
            MassOperationsToolBar.this.setVisibility(VISIBLE);
            MassOperationsToolBar.this.setTranslationY(0);
        }

        void hide() {
            // Resets translation to 0 first so that translationYBy ends exactly at the hide
            // offset; e.g. DOWN with a 56 px bar ends at +56.
            showInstantly();
            MassOperationsToolBar.this.setVisibility(VISIBLE);

            animation = MassOperationsToolBar.this.animate()
                    .translationYBy(MassOperationsToolBar.this.hideDirection.getHideDy(MassOperationsToolBar.this))
                    .withEndAction(hideEndAction)
                    .setDuration(250);
            animation.start();
        }

        void hideInstantly() {
            cancelAnimation();
            MassOperationsToolBar.this.setVisibility(INVISIBLE);
            float hideDy = MassOperationsToolBar.this.hideDirection.getHideDy(MassOperationsToolBar.this);
            MassOperationsToolBar.this.setTranslationY(hideDy);
        }

        /**
         * A cancelled ViewPropertyAnimator doesn't run its withEndAction, so an interrupted
         * animation sends no onShown or onHidden.
         */
        private void cancelAnimation() {
            if (animation != null) {
                animation.cancel();
            }
        }

        private void notifyShown() {
            for (StateListener listener : listeners) {
                listener.onShown();
            }
        }

        private void notifyHidden() {
            for (StateListener listener : listeners) {
                listener.onHidden();
            }
        }
    }

	/**
	 * Receives animation-end events from VisibilityAnimator; StateMachine implements it, as does
	 * the listener that forwards onToolBarShown.
	 */
	private interface StateListener {
		void onShown();

		void onHidden();
	}
}
