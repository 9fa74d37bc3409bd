/*
 * Converts money-attachment records into MailAttacheMoney view objects. Text fields for
 * transaction state, card type and currency become enums, the amount string becomes a long in
 * minor units, and expiry is multiplied by 1000. Transaction id and state pass through unchanged.
 * The static collection form creates one converter for the whole batch and lets each item call
 * back into it through acceptConverter.
 */
package ru.pelraro.mailbox.content;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

public class MoneyToViewModelConverter {

    /**
     * Builds the view object field by field, using the parse helpers below. A null transaction
     * state or card type throws NullPointerException, because a switch on a null String throws. A
     * null currency also throws, from toUpperCase.
     */
    public MailAttacheMoney convert(AttachMoney attachMoney) {
        return new MailAttacheMoney(attachMoney.getTransactionId(),
                parseTransaction(attachMoney.getTransactionState()),
                parseType(attachMoney.getCardType()),
                parseAmount(attachMoney.getAmount()),
                parseCurrency(attachMoney.getCurrency()),
                parseExpires(attachMoney.getExpires()),
                attachMoney.getState());
    }

    /**
     * One converter instance serves every item, since it holds no state. The result is a new
     * collection in the same order as the input.
     */
    public static Collection<MailAttacheMoney> convert(Collection<? extends AttachMoney> moneys) {
        final MoneyToViewModelConverter converter = new MoneyToViewModelConverter();
        //noinspection unchecked
        return CollectionUtils.collect(moneys, new Transformer<AttachMoney, MailAttacheMoney>() {
            @Override
            public MailAttacheMoney transform(AttachMoney item) {
                // The item picks the conversion by calling back into the shared converter.
                return item.acceptConverter(converter);
            }
        });
    }

    private AttachMoneyViewModel.Currency parseCurrency(String currency) {
        // Locale.ENGLISH keeps case folding independent of the device locale. For example, "rub"
        // and "Rub" both become "RUB" and map to RUB. Any other code maps to OTHER.
        String cur = currency.toUpperCase(Locale.ENGLISH);
        switch (cur) {
            case "RUB":
                return AttachMoneyViewModel.Currency.RUB;
            default:
                return AttachMoneyViewModel.Currency.OTHER;
        }
    }

    private long parseExpires(long expires) {
        // Multiplies by 1000, so 60 becomes 60000. Values above Long.MAX_VALUE / 1000 overflow
        // silently.
        return expires * 1000;
    }

    private long parseAmount(String amount) {
        BigDecimal decimal = new BigDecimal(amount);
        // Up to two decimals are taken as major units with cents and returned in minor units,
        // e.g. "12.34" gives 1234, "12.3" gives 1230 and "12" gives 1200.
        if (decimal.scale() <= 2) {
            // After moving the point, the scale is zero, so longValueExact only throws
            // ArithmeticException when the value does not fit in a long.
            return decimal.movePointRight(2).longValueExact();
        }
        // Any longer scale is truncated as is, so "12.345" gives 12; a
        // non-numeric string throws NumberFormatException.
        return decimal.longValue();
    }

    /**
     * Matching is case-sensitive, unlike currency. An unknown value, and a differently cased one
     * such as "Pending", falls back to PENDING.
     */
    private AttachMoneyViewModel.TransactionState parseTransaction(String transactionState) {
        switch (transactionState) {
            case "acquired":
                return AttachMoneyViewModel.TransactionState.ACQUIRED;
            case "pending":
                return AttachMoneyViewModel.TransactionState.PENDING;
            case "canceled":
                return AttachMoneyViewModel.TransactionState.CANCELED;
            case "outdated":
                return AttachMoneyViewModel.TransactionState.OUTDATED;
            default:
                return AttachMoneyViewModel.TransactionState.PENDING;
        }
    }

    /**
     * Matching is case-sensitive. Any unrecognised card name maps to OTHER.
     */
    private AttachMoneyViewModel.CardType parseType(String cardType) {
        switch (cardType) {
            case "mir":
                return AttachMoneyViewModel.CardType.MIR;
            case "visa":
                return AttachMoneyViewModel.CardType.VISA;
            case "maestro":
                return AttachMoneyViewModel.CardType.MAESTRO;
            case "mastercard":
                return AttachMoneyViewModel.CardType.MASTERCARD;
            default:
                return AttachMoneyViewModel.CardType.OTHER;
        }
    }


}
