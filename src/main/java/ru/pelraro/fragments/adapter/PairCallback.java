package ru.pelraro.fragments.adapter;

public interface PairCallback<H, TA> {

	/**
	 * Receives a holder together with its tracker value.
	 */
	void accept(H holder, TA tracker);

}
