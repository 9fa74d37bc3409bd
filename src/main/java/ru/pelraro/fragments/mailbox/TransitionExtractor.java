/*
 * Pulls detachable objects passed between screens out of the previous intent. The empty variant
 * returns nothing. The consuming variant also strips the transition extra. The view variant reads
 * the extra as a decimal id, looks the object up in the context's object storage, and returns it
 * in a one-element list.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.util.ObjectStorage;

public interface TransitionExtractor<T> {

    Collection<Detachable<T>> extract(Intent previousIntent);

    class EmptyTransitionExtractor<T> implements TransitionExtractor<T> {

        @Override
        public Collection<Detachable<T>> extract(Intent previousIntent) {
            // The returned empty list is immutable, so callers cannot add to it.
            return Collections.emptyList();
        }
    }

    class ConsumingTransitionExtractor<T> extends EmptyTransitionExtractor<T> {

        @Override
        public Collection<Detachable<T>> extract(Intent previousIntent) {
            // The extra is dropped, yet nothing is returned.
            previousIntent.removeExtra("extra_mail_view_transition");
            return super.extract(previousIntent);
        }
    }

    class ViewTransitionExtractor<T> extends EmptyTransitionExtractor<T> {

        private final Context context;

        public ViewTransitionExtractor(Context context) {
            this.context = context;
        }

        @Override
        public Collection<Detachable<T>> extract(Intent previousIntent) {
            Bundle extras = previousIntent.getExtras();
            final List<Detachable<T>> detachables = new ArrayList<Detachable<T>>();
            if (extras != null) {
                final String idString = extras.getString("extra_mail_view_transition", null);
                // A missing or empty id yields an empty list.
                if (!TextUtils.isEmpty(idString)) {
                    // Text that is not a decimal integer throws NumberFormatException.
                    int id = Integer.parseInt(idString);
                    Detachable<T> detachable = (Detachable<T>) ObjectStorage.from(context)
                            .get(id);
                    // An id with nothing stored under it also yields an empty list.
                    if (detachable != null) {
                        detachables.add(detachable);
                    }
                }
                // Removed whenever extras exist, even when the lookup found nothing, so a later
                // call returns an empty list.
                previousIntent.removeExtra("extra_mail_view_transition");
            }
            return detachables;
        }
    }
}
