package ru.pelraro.mailapp.markdown.variable;

/**
 * A variable value cannot be formatted or compared as asked.
 */
public class VariableFormatException extends Exception {

    public VariableFormatException(String message) {
        super(message);
    }
}
