/*
 * Callbacks reporting the last visible position and asking for more or refreshed items.
 */
package ru.pelraro.fragments.adapter;

public interface ScrollPositionListener {

    void onLastVisiblePosition(int position);

    interface LoadMoreListener {

        void onMoreItemsRequired();

        void onRefreshRequired();
    }
}
