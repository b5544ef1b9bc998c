/*
 * Exercises the column-oriented result set. Each ResultColumn holds one column's values in row
 * order, and the map is keyed by column name, so a cell is read by name and row index. employees()
 * builds a new two-row, two-column result for every call, so a test that changes one cannot affect
 * another. The tests cover reads and their fallbacks, blank, single-row and full copies, lookup in
 * any letter case, the Command and Msg fields of server replies, and round trips through Java
 * serialization and Gson.
 */
package pelrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Result sets as the app builds, reads, copies and hands them on. */
public class ColumnWiseResultHashMapTest {

    private static ColumnWiseResultHashMap employees() {
        ColumnWiseResultHashMap result = new ColumnWiseResultHashMap();
        // EmpID also carries a secondary ID, and the copy and JSON tests check that it survives.
        result.addResultColumn(new ResultColumn().setColumnID("EmpID").setSecColumnID("Number")
                .addValueToArray("7").addValueToArray("9"));
        // The null is stored as a real value, so this column still has two entries and the row
        // count stays two.
        result.addResultColumn(new ResultColumn("FirstName").addValueToArray("Asha").addValueToArray(null));
        return result;
    }

    @Test
    public void rowsAndColumnsAreReadByColumnNameAndRow() {
        ColumnWiseResultHashMap result = employees();

        assertEquals(2, result.getRowCount());
        assertEquals(2, result.getColumnCount());
        assertEquals("9", result.getColumnValue("EmpID", 1));
        // A stored null reads back as null, unlike the missing column two lines below.
        assertNull(result.getColumnValue("FirstName", 1));
        assertNull(result.getColumn("LastName"));
        // For an unknown column, getColumnValue returns the string "-1", while getColumn on the
        // line above returns null.
        assertEquals("-1", result.getColumnValue("LastName", 0));
        // An empty result with no columns reports zero rows rather than failing.
        assertEquals(0, new ColumnWiseResultHashMap().getRowCount());
        // getValues keeps the order in which columns were added: EmpID first, then FirstName.
        assertEquals(Arrays.asList("EmpID", "FirstName"), Arrays.asList(
                result.getValues().get(0).getColumnID(), result.getValues().get(1).getColumnID()));
    }

    @Test
    public void copiesKeepColumnsAndLeaveTheOriginalAlone() {
        ColumnWiseResultHashMap result = employees();

        // copyRowToBlank(1) gives a one-row result that holds only the second row, now read at
        // index 0, with column details such as the secondary ID carried over.
        ColumnWiseResultHashMap row = result.copyRowToBlank(1);
        assertEquals(1, row.getRowCount());
        assertEquals("9", row.getColumnValue("EmpID", 0));
        assertEquals("Number", row.getColumn("EmpID").getSecColumnID());

        // The blank copy has the same two columns and no rows.
        ColumnWiseResultHashMap blank = result.getBlankCopy();
        assertEquals(2, blank.getColumnCount());
        assertEquals(0, blank.getRowCount());

        // The copy gets a changed first value and an extra row, yet the original keeps "7" and two
        // rows, so the two do not share their columns' value lists.
        ColumnWiseResultHashMap copy = result.getCopy();
        copy.getColumn("EmpID").update(0, "8");
        copy.getColumn("EmpID").addValueToArray("10");
        assertEquals("8", copy.getColumnValue("EmpID", 0));
        assertEquals("7", result.getColumnValue("EmpID", 0));
        assertEquals(2, result.getRowCount());
    }

    @Test
    public void columnsAreFoundWhateverTheCaseTheCallerWrites() {
        // addResultColumn returns the result itself, so columns can be chained.
        ColumnWiseResultHashMap filters = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("Date Range").setSecColumnID("DateRange").addValueToArray("-1"));

        assertEquals("-1", filters.getColumnValue("date range", 0));
        assertEquals("-1", filters.getColumnValue("DATE RANGE", 0));
        // The map key is stored in lower case, but the column keeps its ID as written, as the next
        // assertion shows.
        assertEquals(Arrays.asList("date range"), new java.util.ArrayList<>(filters.QueryResult.keySet()));
        assertEquals("Date Range", filters.getColumn("date range").getColumnID());
    }

    @Test
    public void serverMessageAndCommandFallBackWhenNotSent() {
        ColumnWiseResultHashMap answered = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("Command").addValueToArray("1"))
                .addResultColumn(new ResultColumn("Msg").addValueToArray("Leave applied"));
        // A Command value of "1" reads as true, and "0" reads as false below.
        assertTrue(answered.getCommand());
        // getMsg returns the server's Msg when the column exists and its argument otherwise, as
        // the refused case shows.
        assertEquals("Leave applied", answered.getMsg("Success"));

        ColumnWiseResultHashMap refused = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("Command").addValueToArray("0"));
        assertFalse(refused.getCommand());
        assertEquals("Success", refused.getMsg("Success"));
        // With no Command column at all, the answer counts as false.
        assertFalse(new ColumnWiseResultHashMap().getCommand());
    }

    @Test
    public void survivesIntentExtrasAndSavedJson() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization, the form in which a result travels in intent extras.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(employees());
        }
        ColumnWiseResultHashMap extra = (ColumnWiseResultHashMap) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("9", extra.getColumnValue("EmpID", 1));

        Gson gson = new Gson();
        // A Gson round trip through toJson and fromJson must keep values, the secondary ID and the
        // row count.
        ColumnWiseResultHashMap saved = gson.fromJson(gson.toJson(employees()), ColumnWiseResultHashMap.class);
        assertEquals("Asha", saved.getColumnValue("FirstName", 0));
        assertEquals("Number", saved.getColumn("EmpID").getSecColumnID());
        assertEquals(2, saved.getRowCount());
    }
}
