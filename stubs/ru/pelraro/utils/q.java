// Stands in for the first commit's obfuscated ru.pelraro.utils.q (its id generator); only the
// member the code calls: a(length) gives a random id of that many letters and digits.
package ru.pelraro.utils;

import java.security.SecureRandom;

public class q {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String a(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
