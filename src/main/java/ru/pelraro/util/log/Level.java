package ru.pelraro.util.log;

/**
 * Уровень подробности логирования класса.
 */
public enum Level {
    V, D, I, W, E
}
