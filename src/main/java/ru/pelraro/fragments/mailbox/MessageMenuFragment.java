package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.mailbox.ItemSelectionController;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.ui.EditModeToolbar;

/**
 * The floating menu of the mail shown beside the list: a button that opens and closes the
 * actions of the mail. The host activity decides when the menu opens (MessageMenuListener).
 */
public abstract class MessageMenuFragment extends BaseFragment {

    private View mMenuButton;
    private View mActionsView;
    private boolean mActionsEnabled = true;
    private ItemSelectionController mSelectionController;

    /**
     * The layout holds message_menu_button and message_menu_actions.
     */
    protected abstract int getLayoutId();

    /**
     * Wires the action views of the layout.
     */
    protected abstract void bindActions(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mMenuButton = view.findViewById(R.id.message_menu_button);
        mActionsView = view.findViewById(R.id.message_menu_actions);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must implement MessageMenuListener.
                ((MessageMenuListener) getActivity()).onMessageMenuRequested();
            }
        });
        bindActions(view);
        mActionsView.setVisibility(View.GONE);
        updateState();
        return view;
    }

    public void toggleMenu() {
        if (isMenuShown()) {
            hideMenu();
        } else if (mActionsEnabled && mActionsView != null) {
            mActionsView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMenu() {
        if (mActionsView != null) {
            mActionsView.setVisibility(View.GONE);
        }
    }

    private boolean isMenuShown() {
        return mActionsView != null && mActionsView.getVisibility() == View.VISIBLE;
    }

    /**
     * Disabled actions also close the open menu.
     */
    public void setActionsEnabled(boolean enabled) {
        mActionsEnabled = enabled;
        updateState();
    }

    /**
     * Applies the enabled state to the views; called again when the host's bar changes.
     */
    public void updateState() {
        if (mMenuButton == null) {
            return;
        }
        mMenuButton.setEnabled(mActionsEnabled);
        if (!mActionsEnabled) {
            hideMenu();
        }
    }

    public EditModeToolbar getToolbarView() {
        return (EditModeToolbar) getView().findViewById(R.id.toolbar);
    }

    public View getCounterView() {
        return getView().findViewById(R.id.counter);
    }

    public View getTitleView() {
        return getView().findViewById(R.id.title);
    }

    public View getIconView() {
        return getView().findViewById(R.id.icon);
    }

    /**
     * Selection requests made on the bar go to the host activity, which must implement
     * OnMailItemSelectedListener.
     */
    public ItemSelectionController getSelectionController() {
        if (mSelectionController == null) {
            mSelectionController = new ItemSelectionController((OnMailItemSelectedListener) getActivity());
        }
        return mSelectionController;
    }

    /**
     * The host opens and closes the menu when its button is pressed.
     */
    public interface MessageMenuListener {
        void onMessageMenuRequested();
    }
}
