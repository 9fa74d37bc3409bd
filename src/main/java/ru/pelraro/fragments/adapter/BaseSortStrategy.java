package ru.pelraro.fragments.adapter;

/**
 * Builds the key by which a row of the base adapter is ordered among the rows of the combined
 * list. The base key orders by the row's id; subclasses may group rows first.
 */
public class BaseSortStrategy {

    /**
     * @param position        the row's position in its adapter
     * @param positionInGroup the index of the row's adapter, 0 for the base adapter
     * @param key             the row's id as given by the converter
     */
    @SuppressWarnings("unchecked")
    public AdapterPositionInfo<?> createPositionKey(StrategyPositionConverter.CustomIdConverter converter, int position, int positionInGroup, Comparable key) {
        return new AdapterPositionInfo(position, positionInGroup, key);
    }
}
