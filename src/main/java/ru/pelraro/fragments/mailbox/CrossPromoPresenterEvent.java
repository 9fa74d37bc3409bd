package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.MyTargetAdsManager;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.event.BasePresenterEvent;

/**
 * Loads every cross-promotion section of the app wall and hands them to the mailbox presenter as
 * the headers of the folder list.
 */
public class CrossPromoPresenterEvent extends BasePresenterEvent<MailboxScreenView.MailboxViewListener,
        NavDrawerDataSourceProvider, MailboxScreenView, AppWallController.SectionsCallback> {

    private static final long serialVersionUID = 4113820667386071942L;

    public CrossPromoPresenterEvent(MailboxScreenView owner) {
        super(owner);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        Context context = getOwnerOrThrow().getDataSourceProvider().getContext();
        if (context == null) {
            throw createAccessNullPointerException("access()");
        }
        MyTargetAdsManager.getInstance(context.getApplicationContext()).loadAll(this);
    }

    @Override
    public boolean onCancelled() {
        // The promo is optional: a cancelled access just leaves the list without it.
        return false;
    }

    @NonNull
    @Override
    protected AppWallController.SectionsCallback getCallHandler(@NonNull final MailboxScreenView owner) {
        return new AppWallController.SectionsCallback() {
            @Override
            public void onSectionsLoaded(@Nullable List<AppwallSection> sections) {
                // Without sections the owner keeps the headers it has.
                if (sections != null) {
                    owner.onHeadersLoaded(sections);
                }
            }
        };
    }
}
