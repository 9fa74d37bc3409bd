/*
 * Supplies a plate's text, image, buttons, actions and analytics label from a binary tree of nodes
 * held by its PlateType. The mHistory list records each left or right move. Every getter replays
 * that history from the head through getCurrentNode to find the current node, so the cost grows
 * with the number of recorded moves. Summary and button text set by the setters take precedence
 * over the node's string resources. clearState empties the history and returns every getter to the
 * head node.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.PlateAnalyticsLabel;
import ru.pelraro.fragments.adapter.PlatePendingAction;
import ru.pelraro.presentation.PlateViewModelMapper;

public class PredefinedLegacyPlate extends BasePlate {
    /**
     * Holds 0 for a left move and 1 for a right move, in the order the moves were made; a move is
     * recorded even when that child is missing.
     */
    protected final List<Integer> mHistory = new ArrayList<>();
    protected String mSummary;
    protected String mBtnText;
    protected String mSocialShareType;
    private String mImgUrl;
    private String mTrackingUrl;

    private List<String> mDomains = Collections.emptyList();

    // Walks the recorded branch history from the head: 0 is the left child, 1 the right one.
    private PlateType.TupleNode getCurrentNode() {
        PlateType.TupleNode current = getType().getHead();
        // A step whose child is null is skipped and the walk stays on the current node; e.g.
        // history [1, 0] with a head that has no right child ends on the head's left child.
        for (Integer branch : mHistory) {
            if (branch == 0 && current.getLeftChild() != null) {
                current = current.getLeftChild();
            } else if (branch == 1 && current.getRightChild() != null) {
                current = current.getRightChild();
            }
        }
        return current;
    }

    /**
     * The branch is appended before the null check, so a failed move still stays in the history
     * until clearState; getCurrentNode then skips it.
     */
    private boolean moveToChildInternal(@Nullable PlateType.TupleNode child, int childState) {
        mHistory.add(childState);
        return child != null;
    }

    @Override
    public boolean moveToRightChild() {
        return moveToChildInternal(getCurrentNode().getRightChild(), 1);
    }

    @Override
    public boolean moveToLeftChild() {
        return moveToChildInternal(getCurrentNode().getLeftChild(), 0);
    }

    @Override
    @NonNull
    public String getLabel() {
        PlateAnalyticsLabel label = getCurrentNode().getAnalytics();
        // A node without its own analytics label falls back to a default label built from the
        // plate's type id.
        if (label == null) {
            label = new PlateAnalyticsLabel.DefaultLabel(getTypeId());
        }
        return label.toString();
    }

    @Nullable
    @Override
    public String getImageUrl() {
        return mImgUrl;
    }

    @NonNull
    @Override
    public String getPlateText(Context context) {
        // A summary set through setSummary replaces the node's text resource; only a null summary
        // reads the resource.
        return mSummary == null ? context.getString(getCurrentNode().getTextMsgId()) : mSummary;
    }

    @Override
    public int getPlateImgResId() {
        return getCurrentNode().getImgId();
    }

    @NonNull
    @Override
    public String getConfirmBtnText(Context context) {
        return mBtnText == null ? context.getString(getCurrentNode().getBtnOkTextId()) : mBtnText;
    }

    @NonNull
    @Override
    public String getPostponeBtnText(Context context) {
        // There is no override for the postpone text, so it always comes from the current node.
        return context.getString(getCurrentNode().getBtnCancelTextId());
    }

    @Nullable
    @Override
    public String getSocialShareType() {
        return mSocialShareType;
    }

    @Override
    public PlatePendingAction getLeftAction() {
        return getCurrentNode().getLeftAction();
    }

    @Override
    public PlatePendingAction getRightAction() {
        return getCurrentNode().getRightAction();
    }

    @Override
    public PlatePendingAction getCloseAction() {
        return getCurrentNode().getCloseAction();
    }

    @Override
    public void clearState() {
        mHistory.clear();
    }

    public void setBtnText(String btnText) {
        this.mBtnText = btnText;
    }

    public void setDomains(List<String> domains) {
        mDomains = domains;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public void setImgUrl(String imgUrl) {
        this.mImgUrl = imgUrl;
    }

    public void setSocialShareType(String socialShareType) {
        this.mSocialShareType = socialShareType;
    }

    @Override
    public List<String> getDomains() {
        return mDomains;
    }

    @Override
    public boolean shouldAppendGetParams() {
        return false;
    }

    @Nullable
    @Override
    public String getTrackingUrl() {
        return mTrackingUrl;
    }

    @Override
    public CustomPlateInfo getCustomPlateInfo() {
        return null;
    }

    @NonNull
    @Override
    public PlateViewModelMapper getViewModelMapper() {
        PlateType.TupleNode currentNode = getCurrentNode();
        PlateViewModelMapper nodeViewModelMapper = currentNode.getNodeViewModelMapper();
        // A mapper on the current node takes precedence; the type-wide mapper is used only when
        // the node has none.
        return nodeViewModelMapper == null ? getType().getViewModelMapper() : nodeViewModelMapper;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.mTrackingUrl = trackingUrl;
    }

    @Override
    public int getPlateTextId() {
        return getCurrentNode().getTextMsgId();
    }

    @Override
    public int getConfirmBtnTextId() {
        return getCurrentNode().getBtnOkTextId();
    }
}
