/*
 * Draws every category's value as one stacked horizontal bar, with a progress view that shows the
 * total as a percentage. setChartData takes the category list (Name and Color columns) from
 * Categories.getCategories and reads each category's value from the column of the same name in row
 * 0 of the supplied data. It sorts the categories by value in ascending order and builds one
 * stacked BarEntry whose segments take the category colours. The sum sets the axis maximum, which
 * is never below 100, and the progress label. When the sum passes 100, a second progress view
 * shows the share above 100. Axes, grid, legend and value labels are all turned off, so only the
 * coloured bar is drawn.
 */
package custom_widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import categories.Categories;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.valtavel.hr.R;
import com.skydoves.progressview.ProgressView;

import helper_classes.HexLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import pelrevia.ColumnWiseResultHashMap;

public class CategoryStackedBar extends ConstraintLayout {
    View view;
    HorizontalBarChart chart;
    /**
     * progressView shows the total; highlighter shows only the part of the total above 100.
     */
    public ProgressView progressView, highlighter;
    public BarDataSet barDataSet;
    Context context;
    boolean showPercentage = true;
    BarData barData;
    public ArrayList<BarEntry> barEntries;
    /**
     * Keyed by category value, nudged when needed so that categories with equal values do not
     * replace each other; rebuilt on every setChartData call.
     */
    HashMap<Float, CategoryInfo> categoryHashMap;

    /**
     * One category's display data: name, colour parsed from the Color column, and value with -1
     * mapped to 0.
     */
    public class CategoryInfo {
        public String name;
        public int color;
        float val;
    }

    /**
     * Orders by value: the difference is scaled by 10^7 and cut to an int, so 2.5 against 1.0
     * gives 15000000 and the larger value sorts later.
     */
    class Sortbyroll implements Comparator<CategoryInfo> {

        // Sorting in ascending order of value
        @Override
        public int compare(CategoryInfo a, CategoryInfo b) {

            return (int) ((a.val * 10000000) - (b.val * 10000000));
        }

    }


    /**
     * Shared list of data sets, cleared at the start of each setChartData call before the new set
     * is added.
     */
    ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

    public CategoryStackedBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children to this view, so the chart
        // and the progress views are found under it.
        this.view = li.inflate(R.layout.category_stacked_bar, this, true);
        chart = view.findViewById(R.id.chart);
        highlighter = view.findViewById(R.id.highlighter);
        progressView = view.findViewById(R.id.progress);
        this.context = context;

    }

    ColumnWiseResultHashMap columnWiseResultHashMap;

    /**
     * Returns the table passed to the last setChartData call, or null if it was never called.
     */
    public ColumnWiseResultHashMap getData() {
        return columnWiseResultHashMap;
    }

    public void setChartData(ColumnWiseResultHashMap data) {
        setChartData(data, true);
    }

    /**
     * Rebuilds the whole chart from data; animate chooses a 700 ms vertical animation or none.
     */
    public void setChartData(ColumnWiseResultHashMap data, boolean animate) {
        columnWiseResultHashMap = data;
        dataSets.clear();
        if (animate) {
            chart.animateY(700);

        } else {
            chart.animateY(0);
        }
        float total = 0;
        // The progress is reset before the early return, so an empty category list leaves the
        // progress at 0 with a blank label, while the chart itself is not changed.
        progressView.setProgress(0);
        progressView.setLabelText("");
        barEntries = new ArrayList<BarEntry>();
        categoryHashMap = new HashMap<>();
        ColumnWiseResultHashMap categories = Categories.getCategories(context);
        float value[] = new float[categories.getRowCount()];
        if (categories.getRowCount() == 0) {
            return;
        }
        for (int i = 0; i < categories.getRowCount(); i++) {
            CategoryInfo info = new CategoryInfo();
            info.name = categories.getColumnValue("Name", i);
            // Integer.parseInt reads the colour as a decimal int and throws NumberFormatException
            // for a value that is not numeric.
            info.color = Integer.parseInt(categories.getColumnValue("Color", i));
            // The value comes from row 0 of data, in the column named after the category; a stored
            // -1 counts as 0 in the bar.
            info.val = Float.valueOf(data.getColumnValue(info.name, 0));
            if (info.val == -1) {
                info.val = 0f;

            }
            // Nudge the key until it is unique so equal values do not overwrite each other
            Float importance = Float.valueOf(data.getColumnValue(info.name, 0));
            // The key uses the raw value, before the -1 mapping. Three categories all worth 5.0
            // are keyed 5.0, 5.01 and 5.02, so none is lost.
            while (categoryHashMap.get(importance) != null) {
                importance = importance + 0.01f;
            }
            categoryHashMap.put(importance, info);

        }
        // Colours are filled in the same sorted order as the values, so segment i is drawn in the
        // colour of its own category.
        int color[] = new int[categories.getRowCount()];
        ArrayList<CategoryInfo> values = new ArrayList<>(categoryHashMap.values());
        Collections.sort(values, new Sortbyroll());

        for (int i = 0; i < values.size(); i++) {

            color[i] = values.get(i).color;
            value[i] = values.get(i).val;
            total = total + values.get(i).val;
            HexLog.w("BarValue", value[i] + "," + +i);
        }
        // A single entry at x = 0 holding the whole value array is what makes the library stack
        // the segments into one bar.
        BarEntry barEntry = new BarEntry(0, value, "Cat");

        barEntries.add(barEntry);
        barDataSet = new BarDataSet(barEntries, "Bar Set");
        // setColors with an int array gives one colour per stack segment, in order.
        barDataSet.setColors(color);
        dataSets.add(barDataSet);


        barData = new BarData(dataSets);
        barData.setValueTextSize(12f);
        chart.setData(barData);

        chart.getXAxis().setTextColor(Color.WHITE);
        chart.getBarData().setValueTextColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.getDescription().setText("");
        chart.setGridBackgroundColor(Color.argb(0, 0, 0, 0));
        chart.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Both value axes start at 0, so the bar is measured from the chart's edge.
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getXAxis().setGranularity(1f);
        chart.getAxisRight().setAxisMinimum(0f);
        chart.getXAxis().setLabelRotationAngle(-60);
        // The axis maximum is the larger of the total and 100: a total of 80 fills 80% of the
        // width, while a total of 150 sets the maximum to 150 and fills the full width.
        if (total > 100) {
            chart.getAxisLeft().setAxisMaximum(total);
        } else {
            chart.getAxisLeft().setAxisMaximum(100f);
        }
        HexLog.d("XMax", chart.getAxisLeft().getAxisMaximum() + "");
        HexLog.d("Graph", "Min:" + chart.getAxisLeft().getAxisMinimum() + " , Max:" + chart.getAxisLeft().getAxisMaximum());
        chart.getXAxis().setTextColor(Color.WHITE);
        chart.getXAxis().setAxisLineColor(Color.WHITE);

        chart.getAxisLeft().setAxisLineColor(Color.WHITE);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getAxisRight().setAxisLineColor(Color.TRANSPARENT);
        chart.getXAxis().setTextSize(12f);
        chart.setClickable(false);
        chart.setFocusable(false);
        chart.getLegend().setTextColor(Color.WHITE);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawLabels(false);
        chart.setDrawValueAboveBar(false);
        chart.getLegend().setEnabled(false);
        chart.getData().setDrawValues(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getXAxis().setDrawLabels(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getXAxis().setDrawAxisLine(false);
        chart.setMinOffset(0);
        // A bar width of 1 together with the zero viewport offsets below makes the single bar fill
        // the whole chart area.
        chart.getData().setBarWidth(1f);

        chart.setViewPortOffsets(0f, 0f, 0f, 0f);


        // Redraws the chart with the new data and settings.
        chart.invalidate();
        // The label uses one decimal place, so a total of 87.24 reads "87.2%".
        progressView.setLabelText(String.format("%.1f", total) + "%");
        progressView.setProgress(total);
        if (total > 100) {
            // Share of the total above 100: a total of 125 gives 25 / 125 × 100 = 20, so the
            // highlighter stands at 20 out of 100.
            float overflow = (total - 100) / total * 100f;
            highlighter.setProgress(overflow);
            highlighter.setMax(100f);
            highlighter.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the highlighter's layout space.
            highlighter.setVisibility(INVISIBLE);
        }


    }

    /**
     * Left empty; calls have no effect.
     */
    public void notifyChange() {

    }


}
