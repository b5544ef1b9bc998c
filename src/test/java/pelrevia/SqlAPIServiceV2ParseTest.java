/*
 * Feeds one JSON answer with two named result sets into JsonStringToResultsets and checks the map
 * it returns, keyed by set name in the order the JSON lists them. Each set's keys are columns, and
 * each column's array holds one value per row.
 */
package pelrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's answer (the JSON between its markers) turned into the app's result sets. */
@RunWith(RobolectricTestRunner.class)
public class SqlAPIServiceV2ParseTest {

    @Test
    public void everyResultSetAndValueKindIsRead() throws Exception {
        // Raw bytes are Base64-encoded with Android's codec, which Robolectric provides, then
        // placed in an object under "data".
        String photo = Base64.encodeToString(new byte[]{(byte) 0xFF, 0x00, 0x41}, Base64.DEFAULT);
        // The values mix a string and a number, date objects with and without a fraction of a
        // second, a null, and an object with no key the parser knows.
        String json = "{\"Shift\":{\"ShiftID\":[\"12\",13],\"OpenTime\":[{\"date\":\"2026-12-17 09:30:00.000000\",\"timezone\":\"UTC\"},"
                + "{\"date\":\"2026-12-17 18:00:00\"}],\"Remarks\":[null,\"late\"]},"
                + "\"Photo\":{\"Image\":[{\"data\":\"" + photo.trim() + "\"}],\"Other\":[{\"x\":1}]}}";

        LinkedHashMap<String, ColumnWiseResultHashMap> sets = SqlAPIServiceV2.JsonStringToResultsets(json);

        assertEquals(Arrays.asList("Shift", "Photo"), new ArrayList<>(sets.keySet()));
        ColumnWiseResultHashMap shift = sets.get("Shift");
        assertEquals(2, shift.getRowCount());
        assertEquals("13", shift.getColumnValue("ShiftID", 1));
        // A date object yields its date field cut to whole seconds, so the trailing fraction is
        // dropped.
        assertEquals("2026-12-17 09:30:00", shift.getColumnValue("OpenTime", 0));
        assertEquals("2026-12-17 18:00:00", shift.getColumnValue("OpenTime", 1));
        assertNull(shift.getColumnValue("Remarks", 0));
        assertEquals("late", shift.getColumnValue("Remarks", 1));

        ColumnWiseResultHashMap image = sets.get("Photo");
        // The image data decodes back to its bytes, and ISO-8859-1 maps each byte to exactly one
        // char for the comparison.
        assertEquals(new String(new byte[]{(byte) 0xFF, 0x00, 0x41}, StandardCharsets.ISO_8859_1), image.getColumnValue("Image", 0));
        // An object of unknown shape becomes "-1".
        assertEquals("-1", image.getColumnValue("Other", 0));
    }
}
