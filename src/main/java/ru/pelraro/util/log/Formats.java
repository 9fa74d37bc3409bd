package ru.pelraro.util.log;

/**
 * Допустимые формы записи значения в логе.
 */
public final class Formats {

    private Formats() {
    }

    public interface ParamFormat {
        String getFormattedMsg(String value);
    }
}
