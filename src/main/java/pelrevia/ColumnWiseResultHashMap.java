package pelrevia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One result set, held column by column: QueryResult maps each column's ID, lowercased, to its
 * column, in the order the columns were added, so callers name columns in any case. Row r is the
 * r-th value of every column.
 */
public class ColumnWiseResultHashMap implements Serializable {
    public LinkedHashMap<String, ResultColumn> QueryResult = new LinkedHashMap<>();

    public ColumnWiseResultHashMap addResultColumn(ResultColumn resultColumn) {
        QueryResult.put(resultColumn.getColumnID().toLowerCase(), resultColumn);
        return this;
    }

    public ColumnWiseResultHashMap addResultColumn(String columnID) {
        return addResultColumn(new ResultColumn(columnID));
    }

    /** The column, whatever the case of its name, or null when the result set has none of that name. */
    public ResultColumn getColumn(String columnID) {
        return QueryResult.get(columnID.toLowerCase());
    }

    /** The value in that column and row; "-1", the app's "no value", when there is no such column. */
    public String getColumnValue(String columnID, int row) {
        ResultColumn column = getColumn(columnID);
        return column == null ? "-1" : column.getValues().get(row);
    }

    /** The columns, as a new list: callers may add or remove columns while they walk it. */
    public ArrayList<ResultColumn> getValues() {
        return new ArrayList<>(QueryResult.values());
    }

    public int getColumnCount() {
        return QueryResult.size();
    }

    /** The number of rows, counted in the first column; 0 without columns. */
    public int getRowCount() {
        for (ResultColumn column : QueryResult.values()) {
            return column.getValues().size();
        }
        return 0;
    }

    /** The same columns, with their IDs and second IDs, and no rows. */
    public ColumnWiseResultHashMap getBlankCopy() {
        ColumnWiseResultHashMap copy = new ColumnWiseResultHashMap();
        for (ResultColumn column : QueryResult.values()) {
            copy.addResultColumn(new ResultColumn(column.getColumnID()).setSecColumnID(column.getSecColumnID()));
        }
        return copy;
    }

    /** A copy of every column and row; changing the copy leaves this one as it is. */
    public ColumnWiseResultHashMap getCopy() {
        ColumnWiseResultHashMap copy = getBlankCopy();
        for (ResultColumn column : QueryResult.values()) {
            copy.getColumn(column.getColumnID()).getValues().addAll(column.getValues());
        }
        return copy;
    }

    /** A copy, as getCopy gives. */
    @Override
    public ColumnWiseResultHashMap clone() throws CloneNotSupportedException {
        return getCopy();
    }

    /** Rows are counted from the columns each time, so a row added or dropped needs nothing here. */
    public void refreshRowCount() {
    }

    /** The same columns holding one row: row r of this one. */
    public ColumnWiseResultHashMap copyRowToBlank(int row) {
        ColumnWiseResultHashMap copy = getBlankCopy();
        for (ResultColumn column : QueryResult.values()) {
            copy.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(row));
        }
        return copy;
    }

    /** The server's message (column "Msg" of the first row), or defaultMsg when it sent none. */
    public String getMsg(String defaultMsg) {
        ResultColumn msg = getColumn("Msg");
        return msg == null || msg.getValues().isEmpty() || msg.getValues().get(0) == null ? defaultMsg : msg.getValues().get(0);
    }

    /** True when the server's command (column "Command" of the first row) is "1": the action was done. */
    public boolean getCommand() {
        ResultColumn command = getColumn("Command");
        return command != null && !command.getValues().isEmpty() && "1".equals(command.getValues().get(0));
    }
}
