/*
 * Writes the outcome of a ContentMerger pass into an ORMLite DAO: added elements are created or
 * updated, changed ones are updated after mapFrom runs on the old and new element, and removed
 * batches are deleted. Each callback calls the superclass first and then the DAO, and any
 * SQLException becomes an IllegalStateException so the merge aborts. Running totals are logged
 * when the merge completes.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DbMergerDelegate")
public abstract class DbMergerDelegate<Key extends Comparable<Key>, T extends Identifier<Key>, ID>
		extends ContentMerger.ContentMergerDelegate<Key, T> implements EntityMapper<T> {

	private static final Log LOG = Log.getLog(DbMergerDelegate.class);
	private final Dao<T, ID> mDao;
	/**
	 * Each counter is incremented only after its DAO call succeeds, so a failed write is not
	 * counted.
	 */
	protected int mAdded;
	protected int mChanged;
	protected int mRemoved;

	public DbMergerDelegate(Dao<T, ID> dao, Comparator<T> comparator) {
		super(comparator);
		mDao = dao;
	}

	public DbMergerDelegate(Dao<T, ID> dao) {
		mDao = dao;
	}

	/**
	 * Loads the database rows that sit in the same range as an incoming chunk, for comparison;
	 * subclasses build the query. A SQL error is rethrown unchecked so the merge stops.
	 */
	@Override
	public List<T> getCorrespondingRange(T from, T to, List<T> initialList) {
		try {
			QueryBuilder<T, ID> subQuery = mDao.queryBuilder();
            // A fresh QueryBuilder is used on each call, so conditions from an earlier range never
            // carry over.
            return mDao.query(prepareCorrespondingRangeQuery(subQuery, from, to, initialList));
		} catch (SQLException e) {
			throw new IllegalStateException("Can't load corresponding range", e);
		}

	}

	@Override
	public long getWholeDatasetSize() {
		long size = 0;
		try {
			// This is a count query with no conditions, so it counts every row of the table.
			size = mDao.countOf(mDao.queryBuilder().setCountOf(true).prepare());
		} catch (SQLException e) {
			throw new IllegalStateException("Can't count elements", e);
		}
		return size;
	}

	@Override
	public void onMergeStarted(List<T> removedElements) {
		super.onMergeStarted(removedElements);
	}

	@Override
	public void onMergeCompleted() {
		super.onMergeCompleted();
		LOG.d("merge results: added " + mAdded +", changed " +mChanged + ", removed " + mRemoved);
	}

	@Override
	public void onElementsDeleted(List<T> removedElements, int fromIndex) {
		super.onElementsDeleted(removedElements, fromIndex);
		try {
			// Deletes the whole batch in one call and counts each element of it.
			mDao.delete(removedElements);
			mRemoved += removedElements.size();
		} catch (SQLException e) {
			throw new IllegalStateException("Can't delete elements", e);
		}

	}

	@Override
	public void onElementChanged(T oldElement, T newElement, int elementIndex) {
		super.onElementChanged(oldElement, newElement, elementIndex);
		// mapFrom runs before the update, so whatever it sets on the elements is what gets
		// written.
		mapFrom(oldElement, newElement);
		try {
			mDao.update(newElement);
			mChanged++;
		} catch (SQLException e) {
			throw new IllegalStateException("Can't update element", e);
		}

	}

	@Override
	public void onElementAdded(T newElement, int elementIndex) {
		super.onElementAdded(newElement, elementIndex);

		try {
			// createOrUpdate updates a row whose id already exists, so re-adding a stored element
			// overwrites that row and still counts as added.
			mDao.createOrUpdate(newElement);
			mAdded++;
		} catch (SQLException e) {
			throw new IllegalStateException("Can't add element ", e);
		}
	}

    /**
     * Subclasses add conditions to the given builder and return it prepared; a thrown SQLException
     * surfaces as IllegalStateException.
     */
    protected abstract PreparedQuery<T> prepareCorrespondingRangeQuery(QueryBuilder<T, ID> subQuery, T from, T to, List<T> initialList) throws SQLException;

	public Dao<T, ID> getDao() {
		return mDao;
	}

}
