package ru.pelraro.mailbox.content.update;

/**
 * Asked between the steps of a shrink whether it may go on.
 */
public interface ShrinkTerminationCondition {

    boolean shouldContinueShrink();
}
