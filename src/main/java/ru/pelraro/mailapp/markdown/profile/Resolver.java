/*
 * Contract for turning a variable path into a value, or null when the path is not handled.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.support.annotation.Nullable;

import ru.pelraro.mailapp.markdown.variable.VariableValue;

public interface Resolver {

    @Nullable VariableValue resolve(final String varPath);

}
