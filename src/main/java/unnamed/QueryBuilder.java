/*
 * Builds a SQLite WHERE clause and its bound arguments through fluent calls that forward to one
 * QueryImpl, which holds the text, the argument list and a LIMIT clause. Each condition adds one ?
 * placeholder and one argument in the same order, so getSelection and getSelectionArgs line up for
 * a query call. Conditions are joined by calling and() or or() between them.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;

public class QueryBuilder {
    private String tableName;
    private QueryImpl query;

    public QueryBuilder(String tableName) {
        this.tableName = tableName;
        this.query = new QueryImpl();
    }

    public QueryBuilder whereEquals(String field, String value) {
        query.appendEquals(field);
        query.addArgument(value);
        return this;
    }

    /**
     * Skips the condition entirely for an empty field or a null value, so no placeholder is left
     * without an argument.
     */
    public QueryBuilder whereEquals (String field, Integer value) {
        if (!TextUtils.isEmpty(field) && value != null) {
            whereEquals(field, String.valueOf(value));
        }
        return this;
    }

    public QueryBuilder whereNotEquals (String field, String value) {
        query.appendNotEquals(field);
        query.addArgument(value);
        return this;
    }

    public QueryBuilder whereNotEquals(String field, Integer value) {
        if (!TextUtils.isEmpty(field) && value != null) {
            whereNotEquals(field, String.valueOf(value));
        }
        return this;
    }

    public QueryBuilder and () {
        query.appendAnd();
        return this;
    }

    public QueryBuilder or () {
        query.appendOr();
        return this;
    }

    /**
     * Only the first positive value sticks: limit(10) then limit(5) leaves "LIMIT 10", and zero or
     * negative values are ignored.
     */
    public QueryBuilder limit (int limit) {
        if (query.getLimit() != null) {
            // only can be limit count once in a query
            return this;
        }

        if (limit < 1) {
            return this;
        }

        query.setLimit(String.valueOf(limit));
        return this;
    }

    public String getLimit () {
        return query.getLimit();
    }

    public String getSelection() {
        return query.getSelection().toString();
    }

    /**
     * Arguments come out in the order their conditions were added.
     */
    public String[] getSelectionArgs () {
        int argSize = query.getArguments().size();
        return query.getArguments().toArray(new String[argSize]);
    }

    public QueryBuilder whereNotNull (String field) {
        query.appendNotNull(field);
        return this;
    }

    /**
     * Prefix match: value "ab" binds "ab%"; an empty field or null value adds nothing.
     */
    public QueryBuilder whereLike (String field, String value) {
        if (!TextUtils.isEmpty(field) && null != value && query.appendLike(field, value)) {
            StringBuilder sb = new StringBuilder();
            sb.append(value).append("%");
            query.addArgument(sb.toString());
        }
        return this;
    }

    /**
     * A substring match: "ab" matches any value that holds "ab".
     */
    public QueryBuilder contains(String field, String value) {
        if (!TextUtils.isEmpty(field) && null != value && query.appendLike(field, value)) {
            query.addArgument("%" + value + "%");
        }
        return this;
    }
}
