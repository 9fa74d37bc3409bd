/*
 * Gates a plate on a list of conditions, evaluated against a resolver built from the context on
 * every check. It ignores events, so its answer depends only on the conditions and what the
 * resolver reads.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailapp.markdown.profile.CompositeResolver;
import ru.pelraro.mailapp.markdown.profile.Resolver;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.presentation.EventsAcceptor;

/**
 * Shows the plate only while every condition holds for the current profile variables.
 */
public class ConditionRule implements ShowRule {

    private final List<Condition> mConditions;

    public ConditionRule(List<Condition> conditions) {
        mConditions = conditions;
    }

    @Override
    public boolean canBeShown(Context context) {
        // Built once per check and shared by all the conditions in that check.
        Resolver resolver = new CompositeResolver(context);
        // An empty list allows the plate, and the first unsatisfied condition ends the loop.
        for (Condition condition : mConditions) {
            if (!condition.isSatisfied(resolver)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
    }
}
