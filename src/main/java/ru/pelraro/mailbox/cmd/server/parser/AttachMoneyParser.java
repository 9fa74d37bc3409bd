package ru.pelraro.mailbox.cmd.server.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Builds a money attach from the JSON the payment page hands back on success. The keys are the
 * column names of {@link AttachMoney}; the transaction id is required, the rest may be absent.
 */
public class AttachMoneyParser {

    public static class JsonParser extends ru.pelraro.mailbox.cmd.server.parser.JsonParser {

        @Override
        public AttachMoney parse(JSONObject jsonObject) throws JSONException {
            AttachMoney money = new AttachMoney();
            money.setTransactionId(jsonObject.getString(AttachMoney.COL_NAME_TRANSACTION_ID));
            money.setTransactionState(jsonObject.optString(AttachMoney.COL_NAME_TRANSACTION_STATE, null));
            money.setCardType(jsonObject.optString(AttachMoney.COL_NAME_CARD_TYPE, null));
            money.setAmount(jsonObject.optString(AttachMoney.COL_NAME_AMOUNT, null));
            money.setCurrency(jsonObject.optString(AttachMoney.COL_NAME_CURRENCY, null));
            money.setExpires(jsonObject.optLong(AttachMoney.COL_NAME_EXPIRES));
            money.setState(AttachMoney.State.NEW);
            return money;
        }
    }
}
