/*
 * Receives a login result as account domain, password and platform strings.
 */
package ru.pelraro.mailapp;

public interface LoginCallback {
    void onResult(String accountDomain, String password, String platform);
}
