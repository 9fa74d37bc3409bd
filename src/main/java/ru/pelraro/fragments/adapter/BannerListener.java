/*
 * Shows at most one plate row, driven by a PlatePresenter that it creates and passes itself into;
 * it implements the presenter's View and ActionListener and Plate's action handler. The presenter
 * calls showPlate or close to set or drop the view model, and edit mode hides the row without
 * dropping it. onVisibleRangeChanged reports a plate to the presenter as shown once, the first
 * time row 0 is in sight. onPlateAction runs a plate's pending action against the activity.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.presentation.Plate;
import ru.pelraro.presentation.PlatePresenter;
import ru.pelraro.presentation.PlatePresenterImpl;
import ru.pelraro.presentation.PlateViewModel;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * The plate row on top of a mail list: one row while the presenter has a plate to show, none
 * otherwise or in edit mode. The first time the row comes into sight the plate counts as shown.
 */
@LogConfig(logLevel = Level.D, logTag = "BannerListener")
public class BannerListener extends RecyclerView.Adapter<BannerListener.PlateHolder>
        implements PlatePresenter.View, PlatePresenter.ActionListener, Plate.PlateActionHandler,
        AdPositionStrategy.BannerClickListener {

    private static final Log LOG = Log.getLog(BannerListener.class);

    private final FragmentActivity mActivity;
    @Nullable
    private PlateViewModel mViewModel;
    private final PlatePresenter mPresenter;
    private boolean mEditMode;
    /**
     * Whether the current plate was reported shown; each showPlate resets it.
     */
    private boolean mShown;

    public BannerListener(FragmentActivity activity) {
        mActivity = activity;
        mPresenter = new PlatePresenterImpl(this, ConfigurationRepository.from(activity),
                Locator.from(activity.getApplicationContext()).locate(ConfigurationStorages.class),
                this, this, activity);
    }

    @Override
    public void showPlate(PlateViewModel viewModel) {
        mViewModel = viewModel;
        // A new plate is reported shown again when it next comes into sight.
        mShown = false;
        notifyDataSetChanged();
    }

    @Override
    public void close() {
        mViewModel = null;
        notifyDataSetChanged();
    }

    /**
     * A permission plate may be offered while the permission can still be asked for.
     */
    @Override
    public boolean isPermissionGranted(Permission permission) {
        // True unless the permission can no longer be requested, so also true for one not yet
        // granted that can still be asked for.
        return !permission.cannotBeRequested(mActivity);
    }

    @Override
    public void onPlateAction(Plate plate, PlatePendingAction action) {
        // A null action is skipped, and none runs once the activity is finishing.
        if (action != null && !mActivity.isFinishing()) {
            action.performAction(mActivity, plate);
        }
    }

    @Override
    public void onBannerClick(AdvertisingBanner banner) {
        // A banner click only logs whether a plate is present; the plate stays.
        LOG.d("banner clicked, plate stays: " + (mViewModel != null));
    }

    /**
     * The plate is hidden while mails are being selected.
     */
    public void setEditMode(boolean editMode) {
        // Refreshes only on an actual change.
        if (mEditMode != editMode) {
            mEditMode = editMode;
            notifyDataSetChanged();
        }
    }

    /**
     * The plate row is the first of the list: once it is in the visible range it counts as shown.
     */
    public void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem) {
        // Example: a visible range 0..5 while the plate row exists sets mShown and calls show
        // once; later ranges starting at 0 do nothing until showPlate brings a new plate. A last
        // visible item of -1 is skipped.
        if (getItemCount() > 0 && !mShown && firstVisibleItem == 0 && lastVisibleItem >= 0) {
            mShown = true;
            mPresenter.show();
        }
    }

    @Override
    public int getItemCount() {
        return mViewModel != null && !mEditMode ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, which for the one row is always 0.
        return position;
    }

    @NonNull
    @Override
    public PlateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_plate, parent, false);
        return new PlateHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlateHolder holder, int position) {
        // Read into a local so the whole bind uses one model.
        PlateViewModel model = mViewModel;
        if (model == null) {
            return;
        }
        holder.text.setText(model.getText());
        // 0 stands for no image resource.
        if (model.getImageResId() != 0) {
            holder.image.setImageResource(model.getImageResId());
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        bindButton(holder.left, model.getLeftButtonText(), model.getLeftClickListener());
        bindButton(holder.right, model.getRightButtonText(), model.getRightClickListener());
        holder.close.setVisibility(model.isCloseVisible() ? View.VISIBLE : View.GONE);
        // The listener is set even when the close button is hidden.
        holder.close.setOnClickListener(model.getCloseClickListener());
    }

    private static void bindButton(Button button, @Nullable String text, View.OnClickListener listener) {
        // A null text hides the button and drops its listener, so a reused button keeps no
        // listener of an earlier plate.
        if (text == null) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(listener);
        }
    }

    static class PlateHolder extends RecyclerView.ViewHolder implements BaseViewHolder {
        final TextView text;
        final ImageView image;
        final ImageView close;
        final Button left;
        final Button right;

        PlateHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.plate_text);
            image = (ImageView) itemView.findViewById(R.id.plate_image);
            close = (ImageView) itemView.findViewById(R.id.plate_close);
            left = (Button) itemView.findViewById(R.id.plate_left_button);
            right = (Button) itemView.findViewById(R.id.plate_right_button);
        }

        /**
         * The plate row takes no part in mail selection.
         */
        @Override
        public void onItemSelected(int selectedItemsCount) {
        }

        @Override
        public void onItemDeselected(int selectedItemsCount) {
        }
    }
}
