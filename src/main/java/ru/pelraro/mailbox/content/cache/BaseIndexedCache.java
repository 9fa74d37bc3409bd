/*
 * Answers queries over in-memory indexes of buffered cache items by combining per-field index
 * lookups into one result list. A query runs the unions first, then the intersections and
 * exclusions, then ordering and paging; each step passes its result on to the next. A null result
 * means nothing has been selected yet. The index holder can be replaced whole through
 * `updateIndexes`, and later queries read the new one.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;

public abstract class BaseIndexedCache<T extends Comparable<T>, ROW_ID>  extends BufferedCacheImpl<T,ROW_ID> implements IndexUpdatableCache<ROW_ID,T>, Queryable<T, IndexField<?,?>> {

	/**
	 * Source of the per-field indexes; when it reports no index, every query returns an empty
	 * list.
	 */
	private IndexHolder<?,T> mIndexHolder;

    public BaseIndexedCache(MailboxContext context, ResourceObservable observable, IndexHolder<ROW_ID, T> indexHolder) {
        super(context, observable);
        mIndexHolder = indexHolder;
    }

    public IndexHolder<?,T> getIndexHolder() {
		return mIndexHolder;
	}
	
	@Override
	public void updateIndexes(IndexHolder<ROW_ID, T> structure) {
		mIndexHolder = structure;
	}

	/**
	 * Steps run in fixed order: OR and OR-NOT build the union, AND and AND-NOT narrow it, then
	 * sorting and paging. A null result from an earlier step means "nothing selected yet", and the
	 * first AND step seeds it instead of filtering. The indexes are read under the cache's lock,
	 * which their writers hold (the database thread files letters while the lists query).
	 */
	@Override
	public synchronized List<T> query(Query<IndexField<?, ?>> query) {
		List<T> qr = null;
		// Without indexes the result stays null, and `trimToOffsetAndLimit` turns null into an
		// empty list.
		if (mIndexHolder.hasIndex()) {
			qr = execOr(query.getOrParams(), null);
			qr = execOrNot(query.getOrNotParams(), qr);
			qr = execAnd(query.getAndParams(), qr);
			qr = execAndNot(query.getAndNotParams(), qr);
			qr = execOrderBy(query.getOrderByParams(), qr);
		}
		qr = trimToOffsetAndLimit(query, qr);
		return qr;
	}

	private List<T> execOrderBy(Comparator comparator, List<T> qr) {
		if (comparator != null && qr != null) {
			Collections.sort(qr, comparator);
		}
		return qr;
	}

    private List<T> trimToOffsetAndLimit(Query<IndexField<?, ?>> query, List<T> qr) {
        // Example: offset 10, limit 5 and 12 results give `subList(10, 12)`, which is two items.
        // Offset 0 with limit 0 returns the whole list, and a limit of 0 means no cap. An offset
        // at or past the end gives an empty list.
        if (qr != null && query.getOffset() < qr.size()) {
            int offset = Math.max(0, query.getOffset());
            int limit = Math.max(0, query.getLimit());
            return (offset <= 0 && limit <= 0) ? qr : qr.subList(offset,
                    limit == 0 ? qr.size() : Math.min(qr.size(), limit + offset));
        } else {
            return Collections.emptyList();
        }
    }

    private List<T> execAnd(Map<IndexField<?, ?>, Set<IndexSelector<?>>> params, List<T> qr) {
		for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : params.entrySet()) {
			IndexField<?, ?> field = entry.getKey();
			Set<IndexSelector<?>> selectors = entry.getValue();
			Index index = mIndexHolder.getIndex(field);
			for (IndexSelector<?> s : selectors) {
				Collection<? extends List<T>> range = s.select(index);
				// The first selector met with no earlier result seeds the result; every later
				// selector keeps only items found in the union of its own range.
				if (qr == null) {
					qr = initResult(range);
				} else {
					Set<T> set = new LinkedHashSet<>();
					for (List<T> list : range) {
						set.addAll(list);
					}
					qr.retainAll(set);
				}
			}
		}
		return qr;
	}
	
	/**
	 * Each entry keeps only items stored under index keys outside its excluded set. Example: keys
	 * A, B and C, with B excluded and a result of [x, y, z], where A holds x and C holds z, leaves
	 * [x, z].
	 */
	private List<T> execAndNot(Map<IndexField<?, ?>, Set<Object>> params, List<T> qr) {
		for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : params.entrySet()) {
			IndexField<?, ?> field = entry.getKey();
			Set<Object> nvalues = entry.getValue();
			Index index = mIndexHolder.getIndex(field);
			Set<T> set = null;
			// Decided afresh for each field, so if the first field seeds the result, later fields
			// filter it.
			boolean seed = qr == null;
			for (Object v : index.keySet()) {
				if (!nvalues.contains(v)) {
					Collection<? extends List<T>> range = index.select(v);
					if (qr == null) {
						qr = initResult(range);
					} else if (seed) {
						for (List<T> list : range) {
							for (T elem : list) {
								qr.add(elem);
							}
						}
					} else {
						if (set == null) {
							set = new LinkedHashSet<>();
						}
						for (List<T> list : range) {
							set.addAll(list);
						}
					}
				}
			}
			// A result that was null on entry is seeded here with the non-excluded keys and is not
			// filtered.
			if (seed) {
				if (qr == null) {
					qr = new SortedUniqueList<>();
				}
			} else if (set != null) {
				qr.retainAll(set);
			} else {
				// No key survived the exclusion, so nothing can match and the result is emptied.
				qr.clear();
			}
		}
		
		return qr;
	}


	/**
	 * Adds every item each selector picks for its field into one result list, created on first
	 * use.
	 */
	private List<T> execOr(Map<IndexField<?, ?>, Set<IndexSelector<?>>> params, List<T> qr) {
		for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : params.entrySet()) {
			IndexField<?, ?> field = entry.getKey();
			Set<IndexSelector<?>> selectors = entry.getValue();
			Index index = mIndexHolder.getIndex(field);
			for (IndexSelector<?> s : selectors) {
				qr = execOrCore(s, index, qr);
			}
		}
		return qr;
	}
	
	
	/**
	 * Adds the items of every index key not in the field's excluded set to the union.
	 */
	private List<T> execOrNot(Map<IndexField<?,?>, Set<Object>> params, List<T> qr) {
		for (Map.Entry<IndexField<?, ?>, Set<Object>> entry : params.entrySet()) {
			IndexField<?,?> field = entry.getKey();
			Set<Object> nvalues = entry.getValue();
			Index index = mIndexHolder.getIndex(field);
			for (Object v : index.keySet()) {
				if (!nvalues.contains(v)) {
					qr = execOrCore(v, index, qr);
				}
			}
		}
		
		return qr;
	}
	
	
	/**
	 * Both overloads add items the same way; this one asks the selector to pick from the index,
	 * while the other looks up one key directly.
	 */
	private List<T> execOrCore(IndexSelector<?> s, Index index, List<T> qr) {
		Collection<? extends List<T>> l = s.select(index);
		if (qr == null) {
			qr = new SortedUniqueList<>();
		}
		for (List<T> list : l) {
			for (T elem : list) {
				qr.add(elem);
			}
		}
		return qr;
	}
	
	
	private List<T> execOrCore(Object value, Index index, List<T> qr) {
		Collection<List<T>> l = index.select(value);
		if (qr == null) {
			qr = new SortedUniqueList<>();
		}
		for (List<T> list : l) {
			for (T elem : list) {
				qr.add(elem);
			}
		}
		return qr;
	}

	private List<T> initResult(Collection<? extends List<T>> range) {
		List<T> qr = new SortedUniqueList<>();
		for (List<T> list : range) {
			for (T elem : list) {
				qr.add(elem);
			}
		}
		return qr;
	}

}
