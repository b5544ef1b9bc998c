// Stand-in for MPAndroidChart's ValueFormatter (not served by the registry): turns values into the texts
// drawn on bars, pie slices and axes. Subclasses override what they need.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    /** Default text: grouped digits with at most one decimal, e.g. 1234.56 gives "1,234.6". */
    public String getFormattedValue(float value) {
        return new DecimalFormat("#,##0.#").format(value);
    }

    /** Text drawn on a (non-stacked) bar. */
    public String getBarLabel(BarEntry barEntry) {
        return barEntry == null ? "" : getFormattedValue(barEntry.getY());
    }

    /** Text drawn in a pie slice. */
    public String getPieLabel(float value, PieEntry pieEntry) {
        return getFormattedValue(value);
    }
}
