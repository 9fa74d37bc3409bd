/*
 * Auth status that carries a token string besides the message and auth info held by the base
 * status.
 */
package ru.pelraro.mailbox.cmd.server;

public class AuthCommandStatus extends BaseAuthStatus {

	private final String token;

	public AuthCommandStatus(String message, AuthInfo authInfo, String token) {
		super(message, authInfo);

		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
