/*
 * Formatter that VariableValue calls back with its typed content. Each typed format method hands
 * off to a helper that returns the plain Java string form, so 42 becomes "42" and true becomes
 * "true".
 */
package ru.pelraro.mailapp.markdown.variable;

public class StringValueFormatter implements VariableValue.Formatter {
    @Override
    public Object format(int value) throws VariableFormatException {
        return formatInt(value);
    }

    @Override
    public Object format(String value) throws VariableFormatException {
        return formatString(value);
    }

    @Override
    public Object format(boolean value) throws VariableFormatException {
        return formatBoolean(value);
    }

    public String formatInt(int value) {
        return Integer.toString(value);
    }

    public String formatBoolean(boolean value) throws VariableFormatException {
        return Boolean.toString(value);
    }

    /**
     * Strings pass through unchanged, so a null value stays null.
     */
    public String formatString(String value) {
        return value;
    }
}
