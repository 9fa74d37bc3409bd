package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Whether an event may run again after its host was recreated, with no adverse effect.
 */
public interface Recoverable extends Serializable {

    boolean isRecoverable();

    class True implements Recoverable {
        private static final long serialVersionUID = -2530446370262357532L;

        @Override
        public boolean isRecoverable() {
            return true;
        }
    }
}
