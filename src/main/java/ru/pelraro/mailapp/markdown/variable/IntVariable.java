/*
 * format and convert call the int overload of the given Formatter or ValueConverter. The unchecked
 * cast hands back its Object as the caller's T, so a mismatched T fails at the caller.
 */
package ru.pelraro.mailapp.markdown.variable;

/**
 * A int variable value.
 */
public class IntVariable implements VariableValue {

    private final int mValue;

    public IntVariable(int value) {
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
