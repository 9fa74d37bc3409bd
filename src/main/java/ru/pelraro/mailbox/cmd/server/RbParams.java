package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Parameters of a request to the RB server: the slot asked for and, for ads, the buyer id.
 */
public class RbParams extends BaseParams {

    public RbParams(MailboxContext context) {
        super(context);
    }

    public static class Default extends RbParams {

        @Param(httpMethod = HttpMethod.GET, paramName = "slot")
        private final String mSlot;
        @Param(httpMethod = HttpMethod.GET, paramName = "buyeruid")
        private final String mBuyerUid;
        @Param(httpMethod = HttpMethod.GET, paramName = "app_id")
        private final String mAppPackage;

        public Default(Context context, String slot, String buyerUid) {
            // Not bound to any mailbox account.
            super(null);
            mSlot = slot;
            mBuyerUid = buyerUid;
            mAppPackage = context.getPackageName();
        }

        public static Default fromSlot(Context context, String slot) {
            return new Default(context, slot, null);
        }

        /**
         * Ads are asked for in the default ads slot.
         */
        public static Default fromBuyerUid(Context context, String buyerUid) {
            return new Default(context, context.getString(R.string.adman_default_slot), buyerUid);
        }
    }
}
