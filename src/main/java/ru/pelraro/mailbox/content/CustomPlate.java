/*
 * Defines a plate whose content comes from a CustomPlateInfo: text, image url and button titles
 * are read from it, while the left, right and close actions are fixed. Identity rests only on mId,
 * so two plates with equal ids are equal whatever their info. Several getters read the info
 * without a null check, so setCustomPlateInfo must be called before them.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.adapter.PlateAnalyticsLabel;
import ru.pelraro.fragments.adapter.PlatePendingAction;
import ru.pelraro.util.log.Log;

public class CustomPlate extends BasePlate {
    public static final Log LOG = Log.getLog(CustomPlate.class);
    protected CustomPlateInfo mCustomPlateInfo;
    private boolean mAppendGet;

    @Override
    public void clearState() {

    }

    @NonNull
    @Override
    public String getLabel() {
        // Example: type id 5 with info of type "promo" gives the label 5_promo; with no info set
        // it is just 5.
        String customPlateType = getCustomPlateInfo() == null ? "" : "_" + getCustomPlateInfo().getType();
        return new PlateAnalyticsLabel.Label(getTypeId() + customPlateType).toString();
    }

    @Override
    public boolean moveToRightChild() {
        return false;
    }

    @Override
    public boolean moveToLeftChild() {
        return false;
    }

    @Nullable
    @Override
    public String getImageUrl() {
        return getCustomPlateInfo().getImageUrl();
    }

    @Override
    public int getPlateImgResId() {
        return 0;
    }

    @Nullable
    @Override
    public String getTrackingUrl() {
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Plate{");
        sb.append("mId=").append(mId);
        sb.append(", mTypeId=").append(mTypeId);
        sb.append(", mCustomPlateInfo=").append(mCustomPlateInfo);
        sb.append(", mRules=").append(mShowRules);
        sb.append(", mAppendGet=").append(mAppendGet);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof CustomPlate)) {
            return false;
        }

        CustomPlate plate = (CustomPlate) o;

        // Compares only mId, treating two null ids as equal; any subclass instance passes the
        // instanceof check too.
        return mId == null ? plate.mId == null : mId.equals(plate.mId);
    }

    @Override
    public int hashCode() {
        // Reduces to mId's hash, or 0 for a null id, which keeps it consistent with equals.
        int result = 0;
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;

    }

    @Override
    public CustomPlateInfo getCustomPlateInfo() {
        return mCustomPlateInfo;
    }

    public void setCustomPlateInfo(CustomPlateInfo customPlateInfo) {
        mCustomPlateInfo = customPlateInfo;
    }

    @Override
    public boolean shouldAppendGetParams() {
        return mAppendGet;
    }

    public void setAppendGet(boolean appendGet) {
        mAppendGet = appendGet;
    }

    @Override
    public PlatePendingAction getLeftAction() {
        // The arguments 0 and 1 are what distinguish the left action from the right one.
        return new PlatePendingAction.CustomPlateAction(0);
    }

    @Override
    public PlatePendingAction getRightAction() {
        return new PlatePendingAction.CustomPlateAction(1);
    }

    @Override
    public PlatePendingAction getCloseAction() {
        return new PlatePendingAction.SyncAdsAction();
    }

    @NonNull
    @Override
    public String getPlateText(Context context) {
        // Returns "" when the info has no text, but the info itself must be set.
        return getCustomPlateInfo().getText() == null ? "" : getCustomPlateInfo().getText().getText();
    }

    @NonNull
    @Override
    public String getConfirmBtnText(Context context) {
        CustomPlateInfo.Button agree = getCustomPlateInfo().getAgreeButton();
        // A missing agree button gives an empty title rather than an exception.
        return agree == null ? "" : agree.getTitle();
    }

    @NonNull
    @Override
    public String getPostponeBtnText(Context context) {
        // Unlike the confirm text, there is no fallback here: the disagree button must exist or
        // this throws NullPointerException.
        return getCustomPlateInfo().getDisagreeButton().getTitle();
    }
}
