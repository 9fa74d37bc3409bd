/*
 * Builds an ORMLite WHERE clause over MailMessage rows from search filters. Each add method wraps
 * its filter in a SearchCondition and applies it at once, pushing one clause onto the shared Where
 * and counting it. build must then be called to AND all counted clauses together, or to write a
 * raw "0" when none were added, so an empty search matches no rows. A SQLException from any
 * condition is stored rather than thrown, and getWhere and getQueryBuilder rethrow it later. Text
 * filters match whole space-separated words inside the index columns.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;

public class MailMessageSearchBuilder implements MailboxSearch.SearchFilterBuilder {
	/**
	 * Each single whitespace character is a separator, so two adjacent ones produce an empty word
	 * between them.
	 */
	private static Pattern WHITESPACE = Pattern.compile("[\\s]");
	private final QueryBuilder<MailMessage, Integer> queryBuilder;
	private final Where<MailMessage, Integer> whereClause;
	/**
	 * Counts the clauses pushed by conditions that succeeded; build joins exactly this many with
	 * AND.
	 */
	private int conditionCount;
	/**
	 * Holds the last SQLException from a condition; a later failure overwrites an earlier one.
	 */
	private SQLException error;

	public MailMessageSearchBuilder(Dao<MailMessage, Integer> dao) {
		queryBuilder = dao.queryBuilder();
		whereClause = queryBuilder.where();
	}

	@Override
	public void addSubjectFilter(String text) {
		addCondition(new TextSearchCondition(text));
	}

	@Override
	public void addFromFilter(String from) {
		addCondition(new FieldLikeCondition("from_full_index", from));
	}

	@Override
	public void addToFilter(String to) {
		addCondition(new FieldLikeCondition("to_full_index", to));
	}

	@Override
	public void addThemeFilter(String theme) {
		addCondition(new FieldLikeCondition("theme_index", theme));
	}

	@Override
	public void addFlaggedFilter() {
		addCondition(new FieldEqualsCondition("is_flagged", Boolean.valueOf(true)));
	}

	@Override
	public void addNewFilter() {
		addCondition(new FieldEqualsCondition("is_new", Boolean.valueOf(true)));
	}

	@Override
	public void addAttachFilter() {
		addCondition(new FieldEqualsCondition("has_attach", Boolean.valueOf(true)));
	}

	@Override
	public void addFolderFilter(MailBoxFolder folder) {
		addCondition(new FieldEqualsCondition("mFolder", folder.getId()));
	}

	@Override
	public void addDateRange(MailboxSearch.SearchBeginDate from, MailboxSearch.SearchEndDate to) {
		addCondition(new DateRangeCondition(from, to));
	}

	@Override
	public void addCategoryFilter(MailItemTransactionCategory category) {
		addCondition(new FieldEqualsCondition("transaction_category", category));
	}


	@Override
	public void build() {
		// Must run after every add call; filters added after build are not part of the AND.
		if (conditionCount > 0) {
			whereClause.and(conditionCount);
		} else {
			whereClause.raw("0");
		}
	}

	private void addCondition(SearchCondition condition) {
		try {
			condition.apply();
			// The count grows only when apply returns normally, so a failed condition is left out
			// of it and its exception is kept for checkError.
			conditionCount++;
		} catch (SQLException e) {
			error = e;
		}
	}

	private Where<MailMessage, Integer> addContainsCondition(Where<MailMessage, Integer> where,
															 String columnName,
															 String text)
			throws SQLException {

		// For the word foo, four LIKE patterns are ORed together: "% foo %", "% foo", "foo %" and
		// "foo". Together they match foo as a space-delimited word anywhere in the column, or a
		// column equal to foo.
		String preparedText = SearchLocalCommand.normalizeQuery(text);
		String[] parts = WHITESPACE.split(preparedText);

		for (int i = 0; i < parts.length; i++) {
			Where<MailMessage, Integer> firstCond = where.like(columnName, "% " + parts[i] + " %");
			firstCond.or().like(columnName, "% " + parts[i]);
			firstCond.or().like(columnName, parts[i] + " %");
			firstCond.or().like(columnName, parts[i]);
		}

		where.and(parts.length);

		return where;
	}

	public Where<MailMessage, Integer> getWhere() throws SQLException {
		// Rethrows any error stored while filters were added before the clause is handed out.
		checkError();
		return whereClause;
	}

	public QueryBuilder<MailMessage, Integer> getQueryBuilder() throws SQLException {
		checkError();
		return queryBuilder;
	}

	private void checkError() throws SQLException {
		if (error != null) {
			throw error;
		}
	}

	/**
	 * Each implementation must leave exactly one clause on the shared Where, since build ANDs
	 * conditionCount clauses.
	 */
	private interface SearchCondition {
		void apply() throws SQLException;
	}


	private class TextSearchCondition implements SearchCondition {
		private final String text;

		public TextSearchCondition(String text) {
			this.text = text;
		}

		@Override
		public void apply() throws SQLException {
			// Each contains call leaves one clause on the Where.
			addContainsCondition(whereClause, "from_full_index", text);
			addContainsCondition(whereClause, "to_full_index", text);

			addContainsCondition(whereClause, "theme_index", text);
			addContainsCondition(whereClause, "snippet_index", text);

			// The four column clauses are ORed into the single clause this condition counts as.
			// The text must match in at least one of sender, recipient, theme or snippet.
			whereClause.or(4);
		}
	}

	private class DateRangeCondition implements SearchCondition {

		private final MailboxSearch.SearchBeginDate begin;
		private final MailboxSearch.SearchEndDate end;

		public DateRangeCondition(MailboxSearch.SearchBeginDate begin, MailboxSearch.SearchEndDate end) {
			this.begin = begin;
			this.end = end;
		}

		@Override
		public void apply() throws SQLException {
			// BETWEEN includes both ends, so messages at exactly either bound are matched.
			whereClause.between("date", begin.getDate(), end.getLastDateMillisecondTime());
		}
	}

	private class FieldEqualsCondition implements SearchCondition {
		private final String field;
		private final Object value;

		private FieldEqualsCondition(String field, Object value) {
			this.field = field;
			this.value = value;
		}

		@Override
		public void apply() throws SQLException {
			whereClause.eq(field, value);
		}
	}

	private class FieldLikeCondition implements SearchCondition {
		private final String field;
		private final String text;

		private FieldLikeCondition(String field, String text) {
			this.field = field;
			this.text = text;
		}

		@Override
		public void apply() throws SQLException {
			addContainsCondition(whereClause, field, text);
		}
	}
}
