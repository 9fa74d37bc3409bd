/*
 * format and convert call the boolean overload of the given Formatter or ValueConverter. The
 * unchecked cast hands its Object back as the caller's T, so a mismatched T fails only at the
 * caller.
 */
package ru.pelraro.mailapp.markdown.variable;

/**
 * A boolean variable value.
 */
public class BooleanVariable implements VariableValue {

    private final boolean mValue;

    public BooleanVariable(boolean value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T format(Formatter formatter) throws VariableFormatException {
        return (T) formatter.format(mValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T convert(ValueConverter converter) throws VariableFormatException {
        return (T) converter.convert(mValue);
    }
}
