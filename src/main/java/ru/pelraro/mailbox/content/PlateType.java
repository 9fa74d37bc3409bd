/*
 * Catalog of banner plate kinds. Each constant holds a lowercase type id, a view-model mapper, a
 * root TupleNode, a shown-checker and a preference key. A TupleNode is a small binary decision
 * tree: each node carries an image, a message, ok and cancel texts, and actions for agree,
 * disagree and close. A node can also have a follow-up child for each answer, with agree leading
 * right and disagree leading left. Single-step plates use one node. Rate and invite plates ask a
 * first question whose answer selects a second node. create turns a stored type string back into a
 * constant, falling back to UNKNOWN.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.my.mail.R;

import java.util.Locale;

import ru.pelraro.fragments.adapter.PlateAnalyticsLabel;
import ru.pelraro.fragments.adapter.PlateAnalyticsLabel.DislikeLabel;
import ru.pelraro.fragments.adapter.PlateAnalyticsLabel.LikeLabel;
import ru.pelraro.fragments.adapter.PlateAnalyticsLabel.RateAppLabel;
import ru.pelraro.fragments.adapter.PlatePendingAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.AddAccountAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.DomainAccountAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.EmptyAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.FacebookInviteAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.FeedbackAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.GoogleInviteAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.NoopAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.PermissionAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.PlayMarketAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.ShareTextAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.TestingAction;
import ru.pelraro.fragments.adapter.PlatePendingAction.ThreadSettingsAction;
import ru.pelraro.fragments.adapter.PlateShownChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.AddGoogleChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.AddMailboxChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.CustomChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.InviteAndroidChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.InviteFbChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.NeverShownChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.PermissionChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.RateAppChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.ShareUnifiedChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.ThreadsChecker;
import ru.pelraro.fragments.adapter.PlateShownChecker.TryBetaChecker;
import ru.pelraro.presentation.PlateViewModelMapper;

public enum PlateType {

    /**
     * UNKNOWN and CUSTOM have no tree (head is null) and an empty preference key, so getHead
     * returns null for them; UNKNOWN pairs this with a checker that never shows the plate.
     */
    UNKNOWN("unknown", new PlateViewModelMapper.UnknownMapper(), null, new NeverShownChecker(), ""),
    CUSTOM("custom", new PlateViewModelMapper.CustomMapper(), null, new CustomChecker(), ""),
    /**
     * Single-step plate: agreeing runs the permission action for READ_CONTACTS, disagree is a
     * no-op, and close does nothing. The 8-argument node constructor supplies the default cancel
     * text and no node mapper or analytics label. The checker is tied to the same permission.
     */
    PERMISSION_CONTACTS("permission_contacts", new PlateViewModelMapper.DefaultMapper(), new TupleNode(null, null,
            new PermissionAction(Permission.READ_CONTACTS),
            new NoopAction(),
            new EmptyAction(),
            R.drawable.img_list_banner_contacts,
            R.string.permission_contacts_description,
            R.string.enable
    ), new PermissionChecker(Permission.READ_CONTACTS), "messages_list_contact_permissions_plate"),
    /**
     * Same shape as PERMISSION_CONTACTS, with WRITE_EXTERNAL_STORAGE used for both the action and
     * the checker.
     */
    PERMISSION_EXTERNAL_STORAGE("permission_external_storage", new PlateViewModelMapper.DefaultMapper(), new TupleNode(null, null,
            new PermissionAction(Permission.WRITE_EXTERNAL_STORAGE),
            new NoopAction(),
            new EmptyAction(),
            R.drawable.ic_prom_lock,
            R.string.permission_external_storage_plate,
            R.string.enable
    ), new PermissionChecker(Permission.WRITE_EXTERNAL_STORAGE), "messages_list_external_storage_permissions_plate"),
    /**
     * Single-step plate whose agree action opens thread settings; disagree and close do nothing.
     */
    THREADS("threads", new PlateViewModelMapper.DefaultMapper(), new TupleNode(null, null,
            new ThreadSettingsAction(),
            new NoopAction(),
            new EmptyAction(),
            R.drawable.img_list_banner_smile,
            R.string.enable_threads_plate_text,
            R.string.enable
    ), new ThreadsChecker(), "threads_plate_secret_prefs_key"),
    /**
     * Two-step tree. The root's own agree and disagree actions are no-ops; the answer only selects
     * the next node. "Yeah" leads right to the Play Market node and "not really" leads left to the
     * feedback node. All three nodes use the analytics overload, so each carries its own label:
     * RateAppLabel, LikeLabel and DislikeLabel.
     */
    RATE_APP("rate_app", new PlateViewModelMapper.ButtonsMapper(),
            new TupleNode(
                    new TupleNode(null, null,
                            new PlayMarketAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_stars,
                            R.string.rate_app_sec_step_like_message,
                            R.string.rate_app_sec_step_like_btn_ok,
                            R.string.rate_app_sec_step_like_btn_cancel,
                            new LikeLabel()
                    ),
                    new TupleNode(null, null,
                            new FeedbackAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel,
                            new DislikeLabel()
                    ),
                    new NoopAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really,
                    new RateAppLabel()

            ), new RateAppChecker(), "rate_app_secret_prefs_key"),
    /**
     * Single-step plate whose agree action starts adding a domain account.
     */
    ADD_MAILBOX("add_mailbox", new PlateViewModelMapper.DefaultMapper(),
            new TupleNode(null, null,
                    new DomainAccountAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_add_mailbox,
                    R.string.add_mailbox_plate_text,
                    R.string.add_mailbox_plate_button
            ), new AddMailboxChecker(), "add_mailbox_prefs_key"),
    /**
     * The message id is null here, unlike the other plates. The node's equals and hashCode handle
     * a null id, and this plate uses its own AddGoogleMapper instead of the default mapper.
     */
    ADD_GOOGLE("add_google", new PlateViewModelMapper.AddGoogleMapper(),
            new TupleNode(null, null,
                    new AddAccountAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_add_mailbox,
                    null,
                    R.string.add_google_plate_button
            ), new AddGoogleChecker(), "add_google_prefs_key"),
    /**
     * Single-step plate whose agree action is the testing action, with its own image and texts.
     */
    TRY_BETA("try_beta", new PlateViewModelMapper.DefaultMapper(),
            new TupleNode(null, null,
                    new TestingAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_beta,
                    R.string.try_beta_plate_text,
                    R.string.try_beta_plate_button
            ), new TryBetaChecker(), "try_beta_prefs_key"),
    /**
     * Same tree shape as RATE_APP, but without analytics labels. The agree child uses the mapper
     * overload to attach a TupleMapper, and the disagree child uses the 9-argument constructor, so
     * it has no node mapper.
     */
    INVITE_FB("invite_fb", new PlateViewModelMapper.ButtonsMapper(),
            new TupleNode(
                    new TupleNode(null, null,
                            new FacebookInviteAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_fb_mail,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateViewModelMapper.TupleMapper()
                    ),
                    new TupleNode(null, null,
                            new FeedbackAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new NoopAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new InviteFbChecker(), "invite_fb_prefs_key"),
    /**
     * Identical tree to INVITE_FB except that the agree child runs the Google invite action and
     * shows the hearts image.
     */
    INVITE_ANDROID("invite_android", new PlateViewModelMapper.ButtonsMapper(),
            new TupleNode(
                    new TupleNode(null, null,
                            new GoogleInviteAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateViewModelMapper.TupleMapper()
                    ),
                    new TupleNode(null, null,
                            new FeedbackAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new NoopAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new InviteAndroidChecker(), "invite_android_prefs_key"),
    /**
     * Same tree as INVITE_ANDROID except that the agree child runs a text share and uses the share
     * button text instead of the invite one.
     */
    SHARE_UNIFIED("share_unified", new PlateViewModelMapper.ButtonsMapper(),
            new TupleNode(
                    new TupleNode(null, null,
                            new ShareTextAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.intent_share_button_ok,
                            R.string.cancel,
                            new PlateViewModelMapper.TupleMapper()
                    ),
                    new TupleNode(null, null,
                            new FeedbackAction(),
                            new EmptyAction(),
                            new EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new NoopAction(),
                    new NoopAction(),
                    new EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new ShareUnifiedChecker(), "share_unified_prefs_key");

    @NonNull
    private final String mTypeId;
    /**
     * These two fields are not final, but nothing shown here reassigns them after construction.
     */
    private PlateShownChecker mShownChecker;
    private String mPrefKey;
    @NonNull
    private final TupleNode mHead;
    @NonNull
    private final PlateViewModelMapper mPlateViewModelMapper;

    /**
     * The arguments are stored as given with no checks, which is how UNKNOWN and CUSTOM end up
     * with a null head.
     */
    PlateType(@NonNull String typeId, PlateViewModelMapper mapper, @NonNull TupleNode head, PlateShownChecker shownChecker, String prefKey) {
        mTypeId = typeId;
        mPlateViewModelMapper = mapper;
        mHead = head;
        mShownChecker = shownChecker;
        mPrefKey = prefKey;
    }

    public PlateShownChecker getShownChecker() {
        return mShownChecker;
    }

    public TupleNode getHead() {
        return mHead;
    }

    public String getPrefKey() {
        return mPrefKey;
    }

    /**
     * Matches against toString, which upper-cases the id, using equalsIgnoreCase. For example,
     * "rate_app", "Rate_App" and "RATE_APP" all give RATE_APP. A null or unmatched string falls
     * through to UNKNOWN, because equalsIgnoreCase(null) is false.
     */
    public static PlateType create(String type) {
        PlateType[] vals = PlateType.values();
        for (PlateType val : vals) {
            if (val.toString().equalsIgnoreCase(type)) {
                return val;
            }
        }
        return UNKNOWN;
    }

    /**
     * For every constant the upper-cased id equals the enum name, for example
     * "permission_contacts" becomes "PERMISSION_CONTACTS". Locale.ENGLISH keeps the result the
     * same whatever the device locale, avoiding locale-specific letter rules such as the Turkish
     * dotted i.
     */
    @Override
    @NonNull
    public String toString() {
        return mTypeId.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Package-private, so only classes in this package can get the plate-level mapper; per-node
     * mappers are reached through TupleNode instead.
     */
    @NonNull
    PlateViewModelMapper getViewModelMapper() {
        return mPlateViewModelMapper;
    }

    /**
     * Immutable tree node. Right, agree and positive mean the same child and action, and left,
     * disagree and negative mean the other; the paired getters return the same fields. A null
     * child means that answer ends the plate flow at this node.
     */
    public static class TupleNode {
        private final TupleNode mAgree;
        private final TupleNode mDisagree;
        @NonNull
        private final PlatePendingAction mAgreeAction;
        @NonNull
        private final PlatePendingAction mDisagreeAction;
        @NonNull
        private final PlatePendingAction mCloseAction;
        @NonNull
        private final Integer mImgId;
        @NonNull
        private final Integer mTextMsgId;
        @NonNull
        private final Integer mBtnOkTextId;
        @NonNull
        private final Integer mBtnCancelTextId;
        /**
         * Set only by the mapper overload and null otherwise; in the enum above, only the agree
         * child of each invite or share tree has one.
         */
        private final PlateViewModelMapper mViewModelMapper;
        private final PlateAnalyticsLabel mAnalytics;

        /**
         * Shortest form: the cancel text defaults to R.string.cancel, and the node gets no mapper
         * and no analytics label.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlatePendingAction agreeAction, @NonNull PlatePendingAction disagreeAction,
                         @NonNull PlatePendingAction closeAction,
                         @DrawableRes Integer imgId, @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId) {
            this(agree, disagree, agreeAction, disagreeAction, closeAction, imgId, textMsgId, btnOkTextId, R.string.cancel, null, null);
        }

        /**
         * The overload is chosen by the static type of the tenth argument: a PlateAnalyticsLabel
         * selects this constructor and a PlateViewModelMapper selects the one further down.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlatePendingAction agreeAction, @NonNull PlatePendingAction disagreeAction,
                         @NonNull PlatePendingAction closeAction,
                         @DrawableRes Integer imgId, @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId, @StringRes Integer btnCancelTextId, @Nullable PlateAnalyticsLabel analytics) {
            this(agree, disagree, agreeAction, disagreeAction, closeAction, imgId, textMsgId, btnOkTextId, btnCancelTextId, null, analytics);
        }

        /**
         * Explicit cancel text with no mapper and no analytics label, as used by the feedback
         * children of the invite and share trees.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlatePendingAction agreeAction, @NonNull PlatePendingAction disagreeAction,
                         @NonNull PlatePendingAction closeAction,
                         @DrawableRes Integer imgId, @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId, @StringRes Integer btnCancelTextId) {
            this(agree, disagree, agreeAction, disagreeAction, closeAction, imgId, textMsgId, btnOkTextId, btnCancelTextId, null, null);
        }

        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlatePendingAction agreeAction, @NonNull PlatePendingAction disagreeAction,
                         @NonNull PlatePendingAction closeAction,
                         @DrawableRes Integer imgId, @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId, @StringRes Integer btnCancelTextId, PlateViewModelMapper model) {
            this(agree, disagree, agreeAction, disagreeAction, closeAction, imgId, textMsgId, btnOkTextId, btnCancelTextId, model, null);
        }

        /**
         * The one constructor that every other constructor delegates to; it stores all values as
         * passed.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlatePendingAction agreeAction, @NonNull PlatePendingAction disagreeAction,
                         @NonNull PlatePendingAction closeAction, @DrawableRes Integer imgId, @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId, @StringRes Integer btnCancelTextId,
                         PlateViewModelMapper viewModelMapper, PlateAnalyticsLabel analytics) {
            mAgree = agree;
            mDisagree = disagree;
            mAgreeAction = agreeAction;
            mDisagreeAction = disagreeAction;
            mCloseAction = closeAction;
            mImgId = imgId;
            mTextMsgId = textMsgId;
            mBtnOkTextId = btnOkTextId;
            mBtnCancelTextId = btnCancelTextId;
            mViewModelMapper = viewModelMapper;
            mAnalytics = analytics;
        }

        /**
         * Same field as getAgree, under a positional name.
         */
        public TupleNode getRightChild() {
            return mAgree;
        }

        /**
         * Same field as getDisagree, under a positional name.
         */
        public TupleNode getLeftChild() {
            return mDisagree;
        }

        @NonNull
        public PlatePendingAction getRightAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlatePendingAction getLeftAction() {
            return mDisagreeAction;
        }

        @NonNull
        public PlatePendingAction getCloseAction() {
            return mCloseAction;
        }

        public PlateAnalyticsLabel getAnalytics() {
            return mAnalytics;
        }

        public TupleNode getAgree() {
            return mAgree;
        }

        public TupleNode getDisagree() {
            return mDisagree;
        }

        @NonNull
        public PlatePendingAction getAgreeAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlatePendingAction getDisagreeAction() {
            return mDisagreeAction;
        }

        @NonNull
        public Integer getImgId() {
            return mImgId;
        }

        @NonNull
        public Integer getTextMsgId() {
            return mTextMsgId;
        }

        @NonNull
        public Integer getBtnOkTextId() {
            return mBtnOkTextId;
        }

        @NonNull
        public Integer getBtnCancelTextId() {
            return mBtnCancelTextId;
        }

        public PlateViewModelMapper getNodeViewModelMapper() {
            return mViewModelMapper;
        }

        /**
         * Compares the children recursively and the four resource ids, but not the actions, the
         * mapper or the analytics label. So the disagree child of RATE_APP equals the feedback
         * children of INVITE_FB, INVITE_ANDROID and SHARE_UNIFIED. They share the sad image and
         * the same three strings, and differ only in RATE_APP's DislikeLabel.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TupleNode)) return false;

            TupleNode tupleNode = (TupleNode) o;

            if (mAgree != null ? !mAgree.equals(tupleNode.mAgree) : tupleNode.mAgree != null) {
                return false;
            }
            if (mDisagree != null ? !mDisagree.equals(tupleNode.mDisagree) : tupleNode.mDisagree != null) {
                return false;
            }
            if (mImgId != null ? !mImgId.equals(tupleNode.mImgId) : tupleNode.mImgId != null) {
                return false;
            }
            if (mTextMsgId != null ? !mTextMsgId.equals(tupleNode.mTextMsgId) : tupleNode.mTextMsgId != null) {
                return false;
            }
            if (mBtnOkTextId != null ? !mBtnOkTextId.equals(tupleNode.mBtnOkTextId) : tupleNode.mBtnOkTextId != null) {
                return false;
            }
            return !(mBtnCancelTextId != null ? !mBtnCancelTextId.equals(tupleNode.mBtnCancelTextId) : tupleNode.mBtnCancelTextId != null);

        }

        @Override
        public int hashCode() {
            // Hashes the same six fields that equals compares, in the same order, with 31 as the
            // multiplier, so equal nodes always hash alike; the recursion goes as deep as the
            // tree.
            int result = mAgree != null ? mAgree.hashCode() : 0;
            result = 31 * result + (mDisagree != null ? mDisagree.hashCode() : 0);
            result = 31 * result + (mImgId != null ? mImgId.hashCode() : 0);
            result = 31 * result + (mTextMsgId != null ? mTextMsgId.hashCode() : 0);
            result = 31 * result + (mBtnOkTextId != null ? mBtnOkTextId.hashCode() : 0);
            result = 31 * result + (mBtnCancelTextId != null ? mBtnCancelTextId.hashCode() : 0);
            return result;
        }
    }
}
