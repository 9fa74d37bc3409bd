package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.ConditionValue;
import ru.pelraro.mailapp.markdown.profile.Resolver;
import ru.pelraro.mailapp.markdown.variable.VariableFormatException;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

/**
 * Compares the variable at a resolver path with a fixed value. An unknown path or a value that
 * cannot be compared fails the condition.
 */
public class Condition {

    private final String mVariablePath;
    private final Clause mClause;
    private final String mValue;

    public Condition(String variablePath, Clause clause, String value) {
        mVariablePath = variablePath;
        mClause = clause;
        mValue = value;
    }

    public boolean isSatisfied(Resolver resolver) {
        VariableValue variable = resolver.resolve(mVariablePath);
        if (variable == null) {
            return false;
        }
        try {
            Boolean result = variable.convert(new ConditionValue(mValue, mClause));
            return Boolean.TRUE.equals(result);
        } catch (VariableFormatException e) {
            return false;
        }
    }

    /**
     * The order is fixed: ConditionValue matches strings by ordinal.
     */
    public enum Clause {
        GREATER, LESS, EQUAL, NOT_EQUAL, GREATER_OR_EQUAL, LESS_OR_EQUAL, MATCHES
    }
}
