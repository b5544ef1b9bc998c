package pelrevia;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One column of a result set: its name (columnID), an optional second name (secColumnID, which
 * filter lists use for the filter's type) and its values, one per row.
 */
public class ResultColumn implements Serializable {
    String columnID;
    String secColumnID;
    ArrayList<String> values = new ArrayList<>();

    public ResultColumn() {
    }

    public ResultColumn(String columnID) {
        this.columnID = columnID;
    }

    public String getColumnID() {
        return columnID;
    }

    public ResultColumn setColumnID(String columnID) {
        this.columnID = columnID;
        return this;
    }

    public String getSecColumnID() {
        return secColumnID;
    }

    public ResultColumn setSecColumnID(String secColumnID) {
        this.secColumnID = secColumnID;
        return this;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public ResultColumn addValueToArray(String value) {
        values.add(value);
        return this;
    }

    public void update(int row, String value) {
        values.set(row, value);
    }
}
