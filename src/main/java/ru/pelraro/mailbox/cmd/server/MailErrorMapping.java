/*
 * Error evaluator that maps each public member class of MailCommandStatus, plus
 * FOLDER_ACCESS_DENIED, to the single label MAIL_SPECIFIC_ERROR.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.utils.ArrayUtils;

public class MailErrorMapping extends ErrorEvaluators.ClassEvaluator {
	public MailErrorMapping() {
		super(toErrorTypes(getMailErrorClasses()));
	}

	private static Class<?>[] getMailErrorClasses() {
		// getClasses returns only public member classes, including inherited ones.
		// FOLDER_ACCESS_DENIED is appended to that set by hand.
		return ArrayUtils.concat(MailCommandStatus.class.getClasses(), new Class<?>[]{CommandStatus.FOLDER_ACCESS_DENIED.class});
	}

	private static ErrorEvaluators.ClassEvaluator.Mapping[] toErrorTypes(Class<?>[] classes) {
		List<ErrorEvaluators.ClassEvaluator.Mapping> strings = new ArrayList<>();
		for (Class<?> clazz : classes) {
			// Every class gets the same label, so analytics cannot tell these errors apart.
			strings.add(new ErrorEvaluators.ClassEvaluator.Mapping(clazz, "MAIL_SPECIFIC_ERROR"));
		}
		return strings.toArray(new ErrorEvaluators.ClassEvaluator.Mapping[strings.size()]);
	}
}
