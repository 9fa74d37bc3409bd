package ru.pelraro.mailbox.content.update;

/**
 * Copies the data of one database into another, stopping early when the condition says so.
 */
public interface Transfer<R, T> {

    R transfer(T from, T to, ShrinkTerminationCondition condition);
}
