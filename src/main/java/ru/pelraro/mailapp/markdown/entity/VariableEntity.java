/*
 * Turns a variable reference in markdown into text by looking up the uri through the resolver and
 * rendering the resolved value with a string formatter. Either failure, an unknown variable or a
 * value that cannot be formatted, is raised as PrepareEntityException naming the uri.
 */
package ru.pelraro.mailapp.markdown.entity;

import ru.pelraro.mailapp.markdown.profile.Resolver;
import ru.pelraro.mailapp.markdown.variable.StringValueFormatter;
import ru.pelraro.mailapp.markdown.variable.VariableFormatException;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class VariableEntity implements Entity {

    private final String uri;
    private final Resolver resolver;

    public VariableEntity(String uri, Resolver resolver) {
        this.uri = uri;
        this.resolver = resolver;
    }

    @Override
    public String prepare() throws PrepareEntityException {
        // A null result from the resolver counts as an unknown variable and is reported before any
        // formatting is tried.
        final VariableValue variableValue = resolver.resolve(uri);
        if(variableValue == null)
            throw new PrepareEntityException("Variable with uri " + uri + " cannot be parsed");

        try {
            return variableValue.format(new StringValueFormatter());
        } catch (VariableFormatException e) {
            // The formatter's exception is not attached as a cause, so the caller only sees the
            // uri in the message.
            throw new PrepareEntityException("Variable with uri " + uri + " cannot be converted to string");
        }
    }
}
