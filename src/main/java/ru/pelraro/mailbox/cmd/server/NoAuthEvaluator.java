/*
 * Analytics evaluators that pull the auth status out of a BAD_SESSION or NO_AUTH command status
 * and turn it into a string. One subclass returns the auth info name and the other returns a
 * formatted user message. Any other status yields null and sets a flag that callers can read
 * afterwards.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "NoAuthEvaluator")
public abstract class NoAuthEvaluator implements AnalyticsEvaluator {

	private static final Log log = Log.getLog(NoAuthEvaluator.class);
	private boolean unmatched;

	@Override
	public String evaluate(Object result) {
		// Unchecked cast, so a result that is not a CommandStatus throws ClassCastException here.
		CommandStatus status = (CommandStatus) result;
		return evaluateStatus(status);
	}

	public String evaluateStatus(CommandStatus<?> status) {
		AuthCommandStatus authCommandStatus = findAuthCommand(status);
		if (authCommandStatus == null) {
			// The flag is never reset, so once any unmatched status is seen the instance keeps
			// reporting unmatched.
			unmatched = true;
			return null;
		}
		return handle(authCommandStatus);
	}

	@Nullable
	public static AuthCommandStatus findAuthCommand(CommandStatus<?> status) {
		if (status instanceof CommandStatus.BAD_SESSION) {
			return ((CommandStatus.BAD_SESSION) status).getAuthStatus();
		} else if (status instanceof CommandStatus.NO_AUTH) {
			return ((CommandStatus.NO_AUTH) status).getAuthStatus();
		}
		return null;
	}

	public boolean isUnmatched() {
		return unmatched;
	}

	protected abstract String handle(AuthCommandStatus baseLoginCommand);

	public static class TokenNoAuthEvaluator extends NoAuthEvaluator {

		@Override
		protected String handle(AuthCommandStatus baseLoginCommand) {
			return baseLoginCommand.getAuthInfo().getName();
		}
	}

	public static class NotifyingNoAuthEvaluator extends NoAuthEvaluator {

		private final Context context;

		public NotifyingNoAuthEvaluator(Context context) {
			this.context = context;
		}

		@Override
		protected String handle(AuthCommandStatus status) {
			String message = status.getMessage();
			// A new formatter is built for each call from the stored context and turns the raw
			// server message into display text.
			AuthMessages.Formatter builder = new AuthMessages.Formatter(context);
			return builder.format(message);
		}


	}
}
