package ru.pelraro.mailapp;

/**
 * A configuration lacks a field it cannot do without; the whole document is rejected.
 */
public class RequiredFieldException extends Exception {

    public RequiredFieldException(String fieldName) {
        super("Required field is missing: " + fieldName);
    }
}
