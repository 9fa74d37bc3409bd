/*
 * Combines show rules with a logical AND over an array fixed at construction.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.presentation.EventsAcceptor;

/**
 * All rules must allow the plate; every rule sees every event.
 */
public class CompositeShowRuleAnd implements ShowRule {

    private final ShowRule[] mRules;

    public CompositeShowRuleAnd(ShowRule... rules) {
        mRules = rules;
    }

    @Override
    public boolean canBeShown(Context context) {
        // Stops at the first rule that refuses, so later rules are not asked. With no rules the
        // plate may be shown.
        for (ShowRule rule : mRules) {
            if (!rule.canBeShown(context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Unlike canBeShown, this never short-circuits, so each rule's own bookkeeping stays up to
        // date even while another rule hides the plate.
        for (ShowRule rule : mRules) {
            rule.accept(event);
        }
    }
}
