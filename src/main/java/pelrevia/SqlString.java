/*
 * Builds SQL text by doubling single quotes in text arguments and turning each '%s' into an N'%s'
 * literal before String.format; O'Neil becomes N'O''Neil'.
 */
package pelrevia;

import android.text.Editable;

public class SqlString {
    public static String format(String sql, Object... objects) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof String || objects[i] instanceof Editable || objects[i] instanceof CharSequence) {
                objects[i] = objects[i].toString().replaceAll("'", "''");
            }
        }
        sql = sql.replace("'%s'", "N'%s'");
        return String.format(sql, objects);
    }
}
