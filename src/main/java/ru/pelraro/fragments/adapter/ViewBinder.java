/*
 * Binds a holder of type V to the given view in a single call.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;

public interface ViewBinder<V> {

	void bind(V holder, View view);
}
