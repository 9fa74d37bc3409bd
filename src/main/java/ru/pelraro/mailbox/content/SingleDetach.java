package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Whether a watched detachable is dropped at its first detach instead of waiting to be reattached.
 */
public interface SingleDetach extends Serializable {

    boolean isSingleDetach();

    class False implements SingleDetach {
        private static final long serialVersionUID = 3160398571440318042L;

        @Override
        public boolean isSingleDetach() {
            return false;
        }
    }

    class True implements SingleDetach {
        private static final long serialVersionUID = 5217463093357128469L;

        @Override
        public boolean isSingleDetach() {
            return true;
        }
    }
}
