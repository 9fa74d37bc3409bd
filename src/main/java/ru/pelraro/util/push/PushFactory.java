package ru.pelraro.util.push;

/**
 * The source of the push-service parts for one push type (see {@link PushType}).
 */
public interface PushFactory {
}
