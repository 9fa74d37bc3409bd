package ru.pelraro.fragments.mailbox.plates.receipt;

import android.os.Bundle;

import ru.pelraro.mailbox.content.MetaMailRuBill;

/**
 * Presenter of the receipt plate shown above a mail that carries a bill.
 */
public interface ReceiptPresenter {

    boolean isReceiptValid(MetaMailRuBill meta);

    void loadReceipt();

    void toggleExpanded();

    void onPayClicked();

    void onShowReceiptClicked();

    void onFindOutMoreClicked();

    void saveState(Bundle out);

    void restoreState(Bundle state);

    /**
     * What the presenter asks of the screen that hosts the plate.
     */
    interface ReceiptActionCallbacks {

        void showReceipt(ReceiptViewModel model, boolean expanded);

        boolean isReceiptVisible();

        boolean isReceiptReady();

        void hideReceiptContent();

        void showReceiptContent();

        void hideLawyersText();

        void openReceiptPayment(String url, String partId);

        void openReceiptDownload(String url, String linkReceipt);

        void openAttachment(String partId);

        void downloadReceipt(String url);
    }

    /**
     * Where the presenter reads the bill and the mail it belongs to.
     */
    interface ReceiptInfoProvider {

        MetaMailRuBill getMetaMailRuBill();

        String getAccount();

        String getAccountEmail();

        String getMessageId();
    }
}
