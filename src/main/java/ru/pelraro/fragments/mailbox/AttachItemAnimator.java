package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animator of the attachment list: rows come and go animated, but a row whose content changes in
 * place (a money transfer turning into "cancelling") is rebound without a cross-fade.
 */
public class AttachItemAnimator extends DefaultItemAnimator {

    public AttachItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
