/*
 * Shows a dialog that lists ListAction items and reports the tapped action to a target fragment or
 * result receiver. The actions come from the "actions" argument, which createAdapter accepts as a
 * ListAction array or as an Object array of ListAction elements. ActionAdapter renders each item
 * with text and a tag that depend on the context. A click sends the result and dismisses the
 * dialog, while cancelling sends the default result. Subclasses can swap the adapter or add extras
 * to the result through onPrepareResult.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class ActionListDialog extends ResultReceiverDialog {
    private ArrayAdapter<ListAction> actionAdapter;

    /**
     * Items supply their text and view tag through a Context so they can resolve resources when
     * the row is drawn.
     */
    public interface ListAction {
        int getId();

        String getTag(Context context);

        int getIconResId();

        String toString(Context context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        // A plain string title wins over a resource id; with neither argument present the dialog
        // has no title.
        if (getArguments().getString("title_string") != null) {
            builder.setTitle(getArguments().getString("title_string"));
        } else if (getArguments().containsKey("title_res_id")) {
            builder.setTitle(getArguments().getInt("title_res_id"));
        }
        actionAdapter = createAdapter(builder.getContext());
        builder.setAdapter(actionAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemSelected(which);
            }
        });
        return builder.create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel by back press or outside touch still gives the caller an answer, in the form of
        // the default result.
        sendDefaultResult();
    }

    protected Adapter isCancelAfterConfigChange() {
        return actionAdapter;
    }

    private void onItemSelected(final int which) {
        // dismissAllowingStateLoss lets the dismiss go through even after the fragment state has
        // been saved.
        sendResult(which);
        dismissAllowingStateLoss();
    }

    protected void sendResult(final int which) {
        // Nothing is sent when there is neither a target fragment nor a result receiver, or when
        // the fragment is not shown as a dialog.
        if ((getTargetFragment() != null || getResultReceiver() != null) && getShowsDialog()) {
            Intent data = new Intent();
            // The chosen action itself is the payload, so a ListAction implementation that is not
            // Serializable makes this cast fail.
            data.putExtra("extra_item_click_action", (Serializable) actionAdapter.getItem(which));
            onPrepareResult(data, which);
            sendResult(Activity.RESULT_OK, data);
        }
    }

    /**
     * Hook for subclasses to put extra data into the intent before it is sent; which is the
     * clicked position.
     */
    protected void onPrepareResult(Intent data, int which) {
        // do nothing
    }

    /**
     * Можно переопределить и создать свой собственный
     * ArrayAdapter.
     */
    protected ArrayAdapter<ListAction> createAdapter(Context context) {
        Serializable actions = getArguments().getSerializable("actions");
        // A ListAction array is used as it is; a general Object array is converted element by
        // element.
        if (actions instanceof ListAction[]) {
            return new ActionAdapter(context, isOnlyAttachedAndSaved(), (ListAction[]) actions);
        } else if (actions instanceof Object[]) {
            return new ActionAdapter(context, isOnlyAttachedAndSaved(), toActionArray((Object[]) actions));
        }
        throw new RuntimeException("actions type are " + actions.getClass().getSimpleName());
    }

    private ListAction[] toActionArray(Object[] actions) {
        List<ListAction> actionList = new ArrayList<ListAction>();
        for (Object action : actions) {
            // Any element that is not a ListAction aborts the whole conversion with a
            // RuntimeException.
            if (action instanceof ListAction) {
                actionList.add((ListAction) action);
            } else {
                throw new RuntimeException("actions are Object[], size = " + actions.length + action.getClass().getSimpleName());
            }
        }
        return actionList.toArray(new ListAction[actionList.size()]);
    }

    protected static int isOnlyAttachedAndSaved() {
        // Layout id handed to ActionAdapter as the ArrayAdapter resource.
        return R.layout.select_dialog_item;
    }

    private static class ActionAdapter extends ArrayAdapter<ListAction> {

        private final Context context;

        public ActionAdapter(Context context, final int resource, final ListAction[] actions) {
            super(context, resource, actions);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated only when there is no recycled view to reuse.
                convertView = inflater.inflate(R.layout.select_dialog_item, null);
            }

            final ListAction item = getItem(position);
            if (item != null) {
                final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                if (textView != null) {
                    // The text comes from toString(Context) rather than the plain toString, so
                    // items can use string resources.
                    textView.setText(item.toString(context));
                }
                String tag = item.getTag(context);
                if (tag != null) {
                    convertView.setTag(tag);
                }
            }

            return convertView;
        }

    }

}
