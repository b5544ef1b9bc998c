/*
 * Loads the bundled country-code JSON and reshapes it into a column-wise result table.
 * convertJsonToString reads a raw resource into one string, and Gson maps that string onto Data
 * and CountryCode. getCountryCodes then copies each entry into four parallel columns, so row i of
 * every column describes the same country.
 */
package helper_classes;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.valtavel.hr.R;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import pelrevia.ColumnWiseResultHashMap;

public class CountryCodeHelper {

    /**
     * Gson fills these fields by matching the JSON keys name, dial_code and code, so the field
     * names must stay identical to those keys.
     */
    public class CountryCode {
        String name,dial_code, code;
    }

    public class Data {
        public List<CountryCode> data;
    }

    public static String convertJsonToString(Context context, int resourceId) {
        Resources resources = context.getResources();

        String jsonString = null;

        InputStream inputStream = resources.openRawResource(resourceId);

        Scanner scanner = new Scanner(inputStream);

        // Read the entire file content into a String
        jsonString = scanner.useDelimiter("\\A").next();
        scanner.close();

        return jsonString;
    }

    public static ColumnWiseResultHashMap getCountryCodes(Context context) {

        // Get the JSON string from the bundled raw resource
        String jsonData = convertJsonToString(context, R.raw.country_codes);

        Gson gson = new Gson();
        Data data = gson.fromJson(jsonData, Data.class);

        ColumnWiseResultHashMap resultHashMap = new ColumnWiseResultHashMap();
        // The loop fetches columns by these exact names, so all four must be registered before any
        // value is added.
        resultHashMap.addResultColumn("Description");
        resultHashMap.addResultColumn("Name");
        resultHashMap.addResultColumn("DialCode");
        resultHashMap.addResultColumn("Code");

        for (CountryCode c: data.data) {
            resultHashMap.getColumn("Name").addValueToArray(c.name);

            resultHashMap.getColumn("DialCode").addValueToArray(c.dial_code);

            resultHashMap.getColumn("Code").addValueToArray(c.code);
            // Description is built as HTML; for example, dial code +1 and name X give
            // "<b><big>(+1)</big></b> X".
            resultHashMap.getColumn("Description").addValueToArray("<b><big>("+c.dial_code+")</big></b> " + c.name);
        }

        return resultHashMap;
    }

}
