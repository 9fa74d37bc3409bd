/*
 * Checks ErrorEvaluators.ClassEvaluator, which names an error after the first mapping, in array
 * order, whose class the error is an instance of. When no mapping matches, the name is the error's
 * simple class name.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorEvaluatorsTest {

    /**
     * Order matters here: if RuntimeException came first, every IllegalArgumentException would
     * also be named RUNTIME.
     */
    private final ErrorEvaluators.ClassEvaluator mEvaluator = new ErrorEvaluators.ClassEvaluator(
            new ErrorEvaluators.ClassEvaluator.Mapping[]{
                    new ErrorEvaluators.ClassEvaluator.Mapping(IllegalArgumentException.class, "ARGUMENT"),
                    new ErrorEvaluators.ClassEvaluator.Mapping(RuntimeException.class, "RUNTIME")});

    @Test
    public void firstMatchingMappingNamesTheError() {
        // NumberFormatException extends IllegalArgumentException, so the first mapping catches it.
        assertEquals("ARGUMENT", mEvaluator.evaluate(new NumberFormatException()));
        // IllegalStateException is only a RuntimeException, so it falls through to the second
        // mapping.
        assertEquals("RUNTIME", mEvaluator.evaluate(new IllegalStateException()));
    }

    @Test
    public void unmappedErrorIsNamedByItsClass() {
        assertEquals("Exception", mEvaluator.evaluate(new Exception()));
        // A null error gives the text "null" instead of throwing.
        assertEquals("null", mEvaluator.evaluate(null));
    }
}
