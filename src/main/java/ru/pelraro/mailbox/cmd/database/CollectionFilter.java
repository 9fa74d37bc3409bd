/*
 * Contract for a step that takes a collection and returns a filtered one.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.Collection;

public interface CollectionFilter<T> {

    Collection<T> filterCollection(Collection<T> items);

}
