/*
 * Builds ids by drawing each character uniformly from 36 symbols with a shared SecureRandom; 8
 * characters give 36^8, about 2.8 trillion, possible ids.
 */
package ru.pelraro.utils;

import java.security.SecureRandom;

/**
 * Random ids of lower-case letters and digits.
 */
public class RandomIdGenerator {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
