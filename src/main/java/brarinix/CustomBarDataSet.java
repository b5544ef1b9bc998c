/*
 * Bar data set that picks each bar's color from that entry's data object rather than from its
 * color list. setContext must be called before drawing, because the fallback color is a resource
 * lookup.
 */
package brarinix;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.valtavel.hr.R;

import helper_classes.HexLog;

import java.util.List;

public class CustomBarDataSet extends BarDataSet {
    private Context context;
    public CustomBarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
        HexLog.d("BarGraph", "Custom");
    }

    @Override
    public List<Integer> getColors() {
        return super.getColors();
    }

    @Override
    public int getColor(int index) {
        int colorCode = 0;
        // Data of the form "$$$<color>#..." is parsed between $$$ and the first '#', so a '#' must
        // follow. An empty color, as in "$$$#Blank", gives orange, and a non-integer throws
        // NumberFormatException.
        if (getEntryForIndex(index).getData() != null && getEntryForIndex(index).getData().toString().contains("$$$")) {
            String bar_data = getEntryForIndex(index).getData().toString();
            String value = bar_data.substring(bar_data.indexOf("$$$") + 3, bar_data.indexOf("#"));
            if (value.length() == 0)
                return Color.rgb(255, 109, 0);
            colorCode = Integer.parseInt(value);
            HexLog.d("Custom Bar Graph", "Color" + colorCode);
            return colorCode;
        } else if (getEntryForIndex(index).getData() != null && getEntryForIndex(index).getData().toString().equals("RED")) {
            return Color.RED;
        } else {
            return ContextCompat.getColor(context, R.color.colorPrimary);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
