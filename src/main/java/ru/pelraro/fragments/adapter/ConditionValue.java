/*
 * Evaluates a stored condition, made of an operand string and a Condition.Clause, against a
 * variable value of int, String or boolean type, and returns the outcome as a Boolean. Each
 * convert overload only picks the matching comparison. The operand is parsed or compiled anew on
 * every call, and a clause that the chosen type does not support raises VariableFormatException.
 */
package ru.pelraro.fragments.adapter;

import android.text.TextUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.pelraro.mailapp.markdown.variable.VariableFormatException;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailbox.content.Condition;

public class ConditionValue implements VariableValue.ValueConverter {
    private final String value;
    private final Condition.Clause clause;

    @Override
    public Object convert(int value) throws VariableFormatException {
        return matchInt(value);
    }

    @Override
    public Object convert(String value) throws VariableFormatException {
        return matchString(value);
    }

    @Override
    public Object convert(boolean value) throws VariableFormatException {
        return matchBoolean(value);
    }

    public ConditionValue(String value, Condition.Clause clause) {
        this.value = value;
        this.clause = clause;
    }

    /**
     * The variable sits on the left: operand "5" with GREATER and variable 7 gives 7 > 5, which is
     * true. An operand that is not a decimal int, such as "5.0", fails before the clause is
     * checked.
     */
    public Boolean matchInt(int value) throws VariableFormatException {
        int var;
        try {
            var = Integer.parseInt(this.value);
        } catch (NumberFormatException e) {
            throw new VariableFormatException("Value '" + this.value + "' is not a number");
        }

        switch (clause) {
            case GREATER:
                return value > var;
            case LESS:
                return value < var;
            case EQUAL:
                return value == var;
            case NOT_EQUAL:
                return value != var;
            case GREATER_OR_EQUAL:
                return value >= var;
            case LESS_OR_EQUAL:
                return value <= var;
            default:
                throw new VariableFormatException("Unsupported clause " + clause);
        }
    }

    public Boolean matchString(String value) throws VariableFormatException {

        // This check comes before the clause, so "undefined" yields false even for clauses that
        // would otherwise throw.
        if (TextUtils.equals(value, "undefined")) {
            // result of conition for undefined variable i always false
            return false;
        }
        // clause ordinals: 2 and 3 compare for equality, 6 matches a regular expression
        switch (clause.ordinal()) {
            case 2:
                return TextUtils.equals(value, this.value);

            case 3:
                return !TextUtils.equals(value, this.value);
            case 6:
                try {
                    // matches() needs the whole value to fit, so pattern "ab" fails on "abc".
                    Pattern pattern = Pattern.compile(this.value);
                    return pattern.matcher(value).matches();
                } catch (PatternSyntaxException e) {
                    throw new VariableFormatException("Pattern syntax error: " + e.getMessage());
                }
            default:
                throw new VariableFormatException("Unsupported clause " + clause);
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. Any other operand, null
     * included, reads as false, so "yes" with EQUAL matches only a false variable.
     */
    public Boolean matchBoolean(boolean value) throws VariableFormatException {
        boolean var = Boolean.valueOf(this.value);
        switch (clause) {
            case EQUAL:
                return var == value;

            case NOT_EQUAL:
                return var != value;
            default:
                throw new VariableFormatException("Unsupported clause " + clause);
        }
    }
}
