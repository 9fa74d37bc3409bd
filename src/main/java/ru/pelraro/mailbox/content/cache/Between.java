/*
 * Index selector that returns the items stored under the `from` key, minus those under the `to`
 * key unless the two keys are equal.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class Between<K extends Comparable<K>> implements IndexSelector<K> {
	
	private K from;
	private K to;

	/**
	 * Both keys must be set before `select`, which calls `equals` on `to`.
	 */
	public void setFromTo(K from, K to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public <T> Collection<? extends List<T>> select(Index<K, T> index) {
		List<T> l = index.get(from);
		if (to.equals(from)) {
			return Collections.singletonList(l);
		} else {
            List<T> ll = new ArrayList<>(l);
            ll.removeAll(index.get(to));
            return Collections.singletonList(ll);
		}
	}
}
