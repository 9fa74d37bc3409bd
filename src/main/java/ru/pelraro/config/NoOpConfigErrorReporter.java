/*
 * Parsing error callback that ignores every report, used where nothing should be tracked.
 */
package ru.pelraro.config;

import ru.pelraro.mailapp.LoginCallback;

public class NoOpConfigErrorReporter implements LoginCallback {

    @Override
    public void onResult(String errorJson, String brokenField,String defaultsApplied) {
    }

}
