package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Something bound to a target that can go away (an activity, a fragment, a service) and come back:
 * it is told of both, and can say whether it is bound now.
 */
public interface Detachable<T> extends Serializable {

    void onAttach(T target);

    void onDetach();

    boolean isEmpty();
}
