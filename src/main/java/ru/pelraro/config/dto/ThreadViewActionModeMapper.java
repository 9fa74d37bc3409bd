/*
 * Maps the strings all and functions, matched exactly and case-sensitively, to
 * ThreadViewActionMode ALL and FUNCTIONS; anything else, such as All, gives NOTHING.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailbox.content.Configuration;

public class ThreadViewActionModeMapper {
    public Configuration.ThreadViewActionMode parseActionMode(String input) {
        Configuration.ThreadViewActionMode result;
        // A switch on a null string throws NullPointerException.
        switch (input) {
            case "all":
                result = Configuration.ThreadViewActionMode.ALL;
                break;
            case "functions":
                result = Configuration.ThreadViewActionMode.FUNCTIONS;
                break;
            default:
                result = Configuration.ThreadViewActionMode.NOTHING;
                break;
        }
        return result;
    }
}
