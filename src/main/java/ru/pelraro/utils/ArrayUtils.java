package ru.pelraro.utils;

import java.util.Arrays;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A new array: the items of the first, then those of the second.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
