/*
 * format and convert call the String overload of the given Formatter or ValueConverter. The
 * unchecked cast returns its Object as whatever T the caller expects, so a mismatch fails at the
 * caller.
 */
package ru.pelraro.mailapp.markdown.variable;

/**
 * A String variable value.
 */
public class StringVariable implements VariableValue {

    private final String mValue;

    public StringVariable(String value) {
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
