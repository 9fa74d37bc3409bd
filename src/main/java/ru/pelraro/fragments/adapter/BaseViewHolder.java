package ru.pelraro.fragments.adapter;

/**
 * A view holder of one of the adapters combined into a list: it is told when its row is selected.
 */
public interface BaseViewHolder extends ItemSelectionListener {
}
