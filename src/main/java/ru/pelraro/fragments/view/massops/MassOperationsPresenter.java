/*
 * Fills a mass-operations toolbar from a configurator: overflow operations first, then the main
 * operation, then colors. Each operation type maps to a pair of actions in a shared static table.
 * The configurator's unread flag picks which of the two actions is shown, and its checked flag is
 * passed along with that action. The mute toggle is resolved through a PushFilterSource into a
 * mute or unmute action, depending on the filter's current state.
 */
package ru.pelraro.fragments.view.massops;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.my.mail.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.fragments.mailbox.UiRole;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.ui.MassOperationsToolBar;

public class MassOperationsPresenter {
    private final Context context;
    /**
     * Filled once in the static block and shared by all presenters; each lookup calls copy() on
     * the pair before using it.
     */
    private static final Map<Configuration.MassOperation, ToolBarActionPair<ToolBarAction>> operationsByType = new HashMap<>();
    /**
     * May be null, in which case the mute toggle adds nothing.
     */
    private final PushFilterSource listener;

    public MassOperationsPresenter(@NonNull Context context, PushFilterSource listener) {
        this.context = context;
        this.listener = listener;
    }

    public void bind(@NonNull MassOperationsToolBar toolBar, @NonNull MassOperationsConfigurator configurator) {
        Configuration.MassOperationToolBarConfiguration configuration = configurator.getToolBarConfiguration();
        MassOperationsToolBar.ToolBarMenuBuilder menuBuilder = toolBar.beginMenu();
        // The configurator must already have had applyConfiguration called, or the configuration
        // is null here.
        applyOperations(menuBuilder, configuration.getOverflowOperations(), configurator.isUnread(), configurator.isChecked());
        applyMainOperation(menuBuilder, configuration.getMainOperation(), configurator);
        toolBar.applyColors(configurator);
    }

    private void applyOperations(MassOperationsToolBar.ToolBarMenuBuilder menuBuilder, List<Configuration.MassOperation> configurations, boolean isUnread, boolean isChecked) {
        for (Configuration.MassOperation operation : configurations) {
            // The combined toggle has no table entry, so it is first turned into one of the two
            // concrete operations.
            if (isMuteToggle(operation)) {
                applyMuteToggle(operation, isUnread, isChecked, menuBuilder);
            } else {
                applyOperation(operation, isUnread, isChecked, menuBuilder);
            }
        }
    }

    private boolean isMuteToggle(Configuration.MassOperation operation) {
        return Configuration.MassOperation.MUTE_UNMUTE_NOTIFICATIONS == operation;
    }

    private void applyOperation(Configuration.MassOperation operation, boolean isUnread, boolean isChecked, MassOperationsToolBar.ToolBarMenuBuilder menuBuilder) {
        // The operation must have a table entry; otherwise get returns null and the copy call
        // fails.
        ToolBarActionPair<ToolBarAction> actionPair = operationsByType.get(operation).copy();
        menuBuilder.addOverflowAction(isUnread ? actionPair.getSecondary() : actionPair.getPrimary(), isChecked);
    }

    private void applyMuteToggle(Configuration.MassOperation operation, boolean isUnread, boolean isChecked, MassOperationsToolBar.ToolBarMenuBuilder menuBuilder) {
        if (Configuration.MassOperation.MUTE_UNMUTE_NOTIFICATIONS == operation && listener != null) {
            // Read on every bind, so the toggle follows the filter's latest state.
            PushFilter pushFilter = listener.getPushFilter();
            if(pushFilter != null) {
                operation = pushFilter.getState() ?
                        Configuration.MassOperation.MUTE_NOTIFICATIONS :
                        Configuration.MassOperation.UNMUTE_NOTIFICATIONS;
                applyOperation(operation, isUnread, isChecked, menuBuilder);
            } else {
                // With no filter, nothing is added to the menu and the source is notified instead.
                listener.onMissingFilter();
            }
        }
    }

    private void applyMainOperation(MassOperationsToolBar.ToolBarMenuBuilder menuBuilder, Configuration.MassOperation massOperation, MassOperationsConfigurator massOperationsConfigurator) {
        // JUST_TEXT shows a fixed string rather than an action, and the checked flag is ignored.
        if(massOperation == Configuration.MassOperation.JUST_TEXT) {
            menuBuilder.setMainText(getString(R.string.massive_operation_no_unread));
        } else {
            // Any other main operation is looked up directly, without the mute-toggle resolution
            // used for overflow items, so it must have a table entry.
            ToolBarActionPair<ToolBarAction> pair = operationsByType.get(massOperation).copy();
            ToolBarAction action;
            if (massOperationsConfigurator.isUnread()) {
                action = pair.getSecondary();
            } else {
                action = pair.getPrimary();
            }

            if (massOperationsConfigurator.isChecked()) {
                menuBuilder.setCheckedMainAction(action);
            } else {
                menuBuilder.setMainAction(action);
            }
        }
    }

    private String getString(@StringRes int id) {
        return context.getApplicationContext().getResources().getString(id);
    }

    /**
     * Supplies the current push filter for the mute toggle, and is told when none exists.
     */
    public interface PushFilterSource {

        ru.pelraro.mailbox.content.pushfilters.PushFilter getPushFilter();

        void onMissingFilter();
    }

    static {
        // EDIT holds two actions, entering edit mode and cancel, chosen by the unread flag; the
        // other entries are built from a single action.
        operationsByType.put(Configuration.MassOperation.EDIT, ToolBarActionPair.of(new ToolBarAction(UiRole.ENTER_EDIT_MODE, R.string.massive_operation_edit),
                new ToolBarAction(UiRole.EXIT_EDIT_MODE, R.string.cancel)));
        operationsByType.put(Configuration.MassOperation.DELETE_ALL, ToolBarActionPair.of(new ToolBarAction(UiRole.DELETE_ALL, R.string.massive_operation_delete_all)));
        operationsByType.put(Configuration.MassOperation.SELECT_ALL, ToolBarActionPair.of(new ToolBarAction(UiRole.SELECT_ALL, R.string.select_all)));
        operationsByType.put(Configuration.MassOperation.MARK_ALL_READ, ToolBarActionPair.of(new ToolBarAction(UiRole.MARK_ALL_READ, R.string.massive_operation_mark_all_read)));
        operationsByType.put(Configuration.MassOperation.MUTE_NOTIFICATIONS, ToolBarActionPair.of(new ToolBarAction(UiRole.MUTE_NOTIFICATIONS, R.string.massive_operation_mute)));
        operationsByType.put(Configuration.MassOperation.UNMUTE_NOTIFICATIONS, ToolBarActionPair.of(new ToolBarAction(UiRole.UNMUTE_NOTIFICATIONS, R.string.massive_operation_unmute)));
    }
}
