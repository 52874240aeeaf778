/*
 * Accumulates a selection string, its argument list and an optional LIMIT clause for QueryBuilder.
 * The expectingCondition flag records whether the text ends with a condition: conditions set it,
 * AND and OR need it set and clear it, and LIKE and IS NOT NULL need it clear. Calls made out of
 * that order are logged and append nothing.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

public class QueryImpl {
    private StringBuilder selection;
    private List<String> arguments;
    // extra words appended to query, like "LIMIT"
    private String limit;
    // Used by "AND", "OR" operation
    private boolean expectingCondition;

    public QueryImpl() {
        this.arguments = new ArrayList<>();
        this.selection = new StringBuilder();
        this.expectingCondition = false;
    }

    /**
     * Does not check the flag, so it can follow another condition without a connector in between.
     */
    public void appendEquals(String field) {
        selection.append(field).append(" =? ");
        expectingCondition = true;
    }

    public void appendNotEquals(String field) {
        selection.append(field).append(" <> ? ");
        expectingCondition = true;
    }

    public void addArgument(String args) {
        arguments.add(args);
    }

    /**
     * Stores the finished clause, so "10" becomes "LIMIT 10"; while it stays null, no limit has
     * been set.
     */
    public void setLimit(String limitVal) {
        StringBuilder lim = new StringBuilder();
        lim.append("LIMIT").append(" ").append(limitVal);
        limit = lim.toString();
    }

    public String getLimit() {
        return limit;
    }

    /**
     * Returns the list itself rather than a copy, so callers see and can change the query's
     * arguments.
     */
    public List<String> getArguments() {
        return arguments;
    }

    public StringBuilder getSelection() {
        return selection;
    }

    public void appendAnd() {
        if (!expectingCondition) {
            DSLog.et("QueryImpl", "occur some error when use and after and");
        } else {
            // After "a =? " the text reads "a =?  AND " and waits for the next condition.
            selection.append(" ").append("AND").append(" ");
            expectingCondition = false;
        }
    }

    public void appendOr() {
        if (!expectingCondition) {
            DSLog.et("QueryImpl", "occur some error when use OR after OR");
        } else {
            selection.append(" ").append("OR").append(" ");
            expectingCondition = false;
        }
    }

    public void appendNotNull(String field) {
        if (expectingCondition) {
            DSLog.et("QueryImpl", "occur some error when use is not NULL");
        } else {
            // Adds no argument, since this condition has no placeholder.
            selection.append(" ").append(field).append(" is not null ");
            expectingCondition = true;
        }
    }

    public boolean appendLike(String field, String value) {
        // The condition is left out here, and false tells QueryBuilder to leave out its argument
        // too, so arguments and placeholders stay in step.
        if (expectingCondition) {
            DSLog.et("QueryImpl", "occur some error when use LIKE after OR");
            return false;
        } else {
            selection.append(field).append(" LIKE ? ");
            expectingCondition = true;
            return true;
        }
    }
}
