/*
 * Splits the list into parts at top-level separators, then reads each part in one of two ways: as
 * a name before an angle-bracketed address, or as a bare address whose optional parenthesized
 * comment becomes the name. The splitter and the part reader each track quoting on their own, and
 * both honor backslash escapes inside quotes.
 */
package ru.pelraro.utils.address;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an RFC 822 address list such as {@code "Doe, John" <john@x.ru>, Ann <ann@y.ru>,
 * bob@z.ru (Bob)}. Commas inside quotes, angle brackets and comments do not split. Parts that
 * hold no address are dropped.
 */
public class AddressParser {

    private AddressParser() {
    }

    public static EmailAddress[] parse(String addresses) {
        List<EmailAddress> result = new ArrayList<>();
        if (addresses != null) {
            for (String part : split(addresses)) {
                EmailAddress address = parseOne(part);
                if (address != null) {
                    result.add(address);
                }
            }
        }
        return result.toArray(new EmailAddress[0]);
    }

    /**
     * Walks the text once, tracking whether it is inside quotes and how deep it is in angle
     * brackets and comments; only a ',' or ';' at depth zero and outside quotes ends a part, and
     * the separator itself is dropped.
     */
    private static List<String> split(String addresses) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int angle = 0;
        int comment = 0;
        for (int i = 0; i < addresses.length(); i++) {
            char c = addresses.charAt(i);
            // An escaped character inside quotes is copied along with its backslash, so an escaped
            // quote does not end the quoting.
            if (c == '\\' && quoted && i + 1 < addresses.length()) {
                current.append(c).append(addresses.charAt(++i));
                continue;
            }
            if (c == '"' && comment == 0) {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '<' && comment == 0) {
                    angle++;
                } else if (c == '>' && angle > 0) {
                    angle--;
                } else if (c == '(') {
                    comment++;
                } else if (c == ')' && comment > 0) {
                    comment--;
                } else if ((c == ',' || c == ';') && angle == 0 && comment == 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                    continue;
                }
            }
            current.append(c);
        }
        // The last part is always added, even when it is empty or follows a trailing comma;
        // parseOne then drops it.
        parts.add(current.toString());
        return parts;
    }

    private static EmailAddress parseOne(String part) {
        String text = part.trim();
        int open = lastUnquoted(text, '<');
        if (open >= 0) {
            int close = text.indexOf('>', open);
            String address = text.substring(open + 1, close < 0 ? text.length() : close).trim();
            if (address.isEmpty()) {
                return null;
            }
            String name = unquote(text.substring(0, open).trim());
            return new EmailAddress(name.isEmpty() ? null : name, address);
        }
        String name = null;
        int commentStart = text.indexOf('(');
        if (commentStart >= 0) {
            int commentEnd = text.lastIndexOf(')');
            name = text.substring(commentStart + 1, commentEnd > commentStart ? commentEnd : text.length()).trim();
            text = text.substring(0, commentStart).trim();
        }
        String address = unquote(text);
        // A bare part must look like a single address, so a plain name such as "John Doe" with no
        // brackets is dropped.
        if (address.isEmpty() || address.indexOf('@') < 0 || containsWhitespace(address)) {
            return null;
        }
        return new EmailAddress(name == null || name.isEmpty() ? null : name, address);
    }

    private static int lastUnquoted(String text, char wanted) {
        boolean quoted = false;
        int found = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                // Skips the character after a backslash inside quotes, so an escaped quote does
                // not toggle quoting.
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == wanted && !quoted) {
                found = i;
            }
        }
        return found;
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            StringBuilder result = new StringBuilder();
            for (int i = 1; i < text.length() - 1; i++) {
                char c = text.charAt(i);
                // A backslash just before the closing quote has nothing to escape and is kept as
                // written.
                if (c == '\\' && i + 1 < text.length() - 1) {
                    c = text.charAt(++i);
                }
                result.append(c);
            }
            return result.toString().trim();
        }
        return text;
    }

    private static boolean containsWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
