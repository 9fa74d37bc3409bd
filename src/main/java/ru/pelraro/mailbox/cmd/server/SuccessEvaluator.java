/*
 * Analytics evaluator that returns the class name of a failed status. An OK or null status returns
 * null and sets an ok flag.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.analytics.AnalyticsEvaluator;

public class SuccessEvaluator implements AnalyticsEvaluator {
	private boolean ok;

	@Override
	public String evaluate(Object result) {
		CommandStatus status = (CommandStatus) result;
		return checkStatus(status);
	}

	public String checkStatus(CommandStatus<?> status) {
		if (status != null && !(status instanceof CommandStatus.OK)) {
			return status.getClass().getSimpleName();
		}
		// Never cleared, so one success keeps isOk true for this instance.
		ok = true;
		return null;
	}
	
	public boolean isOk() {
		return ok;
	}
}
