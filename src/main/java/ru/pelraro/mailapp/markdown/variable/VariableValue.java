package ru.pelraro.mailapp.markdown.variable;

/**
 * Value of a markdown variable: an int, a string or a boolean, handed to a formatter or converter
 * by its own type.
 */
public interface VariableValue {

    <T> T format(Formatter formatter) throws VariableFormatException;

    <T> T convert(ValueConverter converter) throws VariableFormatException;

    interface Formatter {
        Object format(int value) throws VariableFormatException;

        Object format(String value) throws VariableFormatException;

        Object format(boolean value) throws VariableFormatException;
    }

    interface ValueConverter {
        Object convert(int value) throws VariableFormatException;

        Object convert(String value) throws VariableFormatException;

        Object convert(boolean value) throws VariableFormatException;
    }
}
