/*
 * Draws a bar chart from a column-wise result. setColumnWiseResultHashMap takes the "Label" column
 * as x-axis labels and every other column as one bar series, then calls setGraphLayout to rebuild
 * the whole chart. Series keys and single values may carry a "$$$<color>" suffix, and keys may
 * also carry a ">>><side>" axis suffix. Colors reach CustomBarDataSet through each entry's data
 * string. Negative values become fixed-height placeholder bars with no label, and several series
 * are grouped so each x index holds one group.
 */
package brarinix;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.valtavel.hr.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class BarGraphView extends RelativeLayout {
    /**
     * MPAndroid graph Libraray implementation , for graph drawing
     */
    private BarChart barChart;
    ColumnWiseResultHashMap columnWiseResultHashMap;
    /**
     * Series values keyed by column ID, with any suffixes still attached;
     * setColumnWiseResultHashMap never puts the Label column here.
     */
    HashMap<String, ArrayList<String>> barHashmap;
    ArrayList<String> graphlabels;
    Context context;
    public BarGraphView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public BarGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then attached by addView below, so barChart exists before
        // any data is set.
        View view = inflater.inflate(R.layout.bargraph_view, null);
        barChart = view.findViewById(R.id.barchart);
        graphlabels = new ArrayList<String>();
        barHashmap = new HashMap<>();
        addView(view);
    }


    public ColumnWiseResultHashMap getData(){
        return  this.columnWiseResultHashMap;
    }

    public HashMap<String, ArrayList<String>> getBarHashmap() {
        return barHashmap;
    }

    /**
     * Replaces the map without redrawing; only setColumnWiseResultHashMap calls setGraphLayout.
     */
    public void setBarHashmap(HashMap<String, ArrayList<String>> barHashmap) {
        this.barHashmap = barHashmap;
    }

    public ArrayList<String> getGraphlabels() {
        return graphlabels;
    }

    /**
     * Keeps the caller's list itself, so a later setColumnWiseResultHashMap clears and refills
     * that same list.
     */
    public void setGraphlabels(ArrayList<String> graphlabels) {
        this.graphlabels = graphlabels;
    }

    public ColumnWiseResultHashMap getColumnWiseResultHashMap() {
        return columnWiseResultHashMap;
    }

    public void setColumnWiseResultHashMap(ColumnWiseResultHashMap columnWiseResultHashMap) {
        this.columnWiseResultHashMap = columnWiseResultHashMap;
        // Both collections are cleared first so that repeated calls replace the previous data
        // instead of appending to it.
        graphlabels.clear();
        barHashmap.clear();
        graphlabels.addAll(columnWiseResultHashMap.getColumn("Label").getValues());
        for (ResultColumn resultColumn : columnWiseResultHashMap.getValues()) {
            if (!resultColumn.getColumnID().equals("Label")) {
                barHashmap.put(resultColumn.getColumnID(), resultColumn.getValues());
            }
        }
        setGraphLayout();

    }

    /**
     * Customize the Bar Graph Layout
     */
    private void setGraphLayout(){

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        int largestEntryCount = 0;
        boolean rightAxisUsed = false;
        // Palette handed to every data set; the color of each bar comes from the
        // CustomBarDataSet.getColor override, which reads that entry's data string.
        int colors[] = {ContextCompat.getColor(context, R.color.colorPrimary), -1341132, -16744395, -16737892, -15836688};

        // The right axis starts invisible and is shown only when some series is bound to it
        // through a >>>Right suffix.
        barChart.getAxisRight().setAxisLineColor(Color.TRANSPARENT);
        barChart.getAxisRight().setTextColor(Color.TRANSPARENT);
        //Color Code:
        // Stored in the entry data as "$$$<color>#" and parsed between '$$$' and '#'

        if(barHashmap.size()>0) {
            // The map's iteration order decides series order; for the HashMap created in initView,
            // that order does not follow column order.
            for(Map.Entry<String, ArrayList<String>> entry:barHashmap.entrySet()){
                String key = entry.getKey().toString();
                String color = "";
                // A key such as "Sales>>>Right$$$<color>" yields color "<color>" and key
                // "Sales>>>Right"; the color suffix must come last, since everything after $$$ is
                // taken.
                if(key.contains("$$$")){
                    color = key.substring(key.indexOf("$$$") + 3);
                    key = key.substring(0,key.indexOf("$$$"));
                }

                if (!key.equalsIgnoreCase("Label")) {
                    ArrayList<String> list = entry.getValue();
                    ArrayList<BarEntry> entryarr = new ArrayList<BarEntry>();
                    // blank is the x position of the next entry, counting every value,
                    // placeholders included.
                    int blank = 0;

                    Object data;
                    float value;
                    BarEntry barEntry;
                    for (String val : list) {
                        // A value may carry its own color; otherwise the data set's color applies
                        String barColor = color;
                        boolean isColorSet = false;
                        if(val.contains("$$$")){
                            barColor = val.substring(val.indexOf("$$$") + 3);
                            val = val.substring(0,val.indexOf("$$$"));
                            isColorSet = true;
                        }
                        // A non-numeric value throws NumberFormatException, which is not caught
                        // here.
                        value = Float.parseFloat(val);
                        // Negative values become a placeholder bar of height 100. With its own
                        // color, the data is "$$$<color>#Blank"; otherwise it is "RED", which
                        // CustomBarDataSet paints red. Both markers suppress the label in
                        // getBarLabel.
                        if (value < 0) {
                            if (isColorSet) {
                                data = "$$$" + barColor + "#Blank";
                                barEntry = new BarEntry(
                                        blank,
                                        100,
                                        data);
                                blank++;
                            }else {
                                barEntry = new BarEntry(
                                        blank,
                                        100,
                                        "RED");
                                blank++;
                            }
                        }else{
                            // "$$$<color>#" is the form CustomBarDataSet.getColor parses; an entry
                            // with no color gets no data and falls back to colorPrimary.
                            if(barColor.length()>0){
                                data = "$$$" + barColor + "#";
                                barEntry = new BarEntry(
                                        blank,
                                        value,
                                        data);
                                blank++;
                            }else{
                                barEntry = new BarEntry(blank,value);
                                blank++;

                            }
                        }
                        entryarr.add(barEntry);

                        if(blank>largestEntryCount)
                            largestEntryCount = blank;
                    }
                    // Pads short series with zero-height entries up to 10 divided by the series
                    // count, using integer division. With 2 series, a 3-value series gains entries
                    // at x=3 and x=4; with more than 10 series the bound is 0.
                    for (int i = entryarr.size(); i < 10 / barHashmap.entrySet().size(); i++) {
                        entryarr.add(new BarEntry(
                                i,
                                0,
                                0));
                    }

                    CustomBarDataSet customBarDataSet = new CustomBarDataSet(entryarr, key);

                    // getColor needs the context for its colorPrimary fallback, so it must be set
                    // before the chart draws.
                    customBarDataSet.setContext(context);
                    customBarDataSet.setColors(colors);
                    // A ">>>Right" suffix, in any case, binds the series to the right axis and
                    // reveals that axis; any other suffix binds it to the left. The text before
                    // >>> becomes the label.
                    if (key.contains(">>>")) {
                        String label = key.substring(0, key.indexOf(">>>"));
                        String axisRight = key.substring(key.indexOf(">>>") + 3);
                        if (axisRight.equalsIgnoreCase("Right")) {
                            customBarDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                            rightAxisUsed = true;
                            barChart.getAxisRight().setAxisLineColor(Color.WHITE);
                            barChart.getAxisRight().setTextColor(Color.WHITE);
                        } else {
                            customBarDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                        }
                        customBarDataSet.setLabel(label);

                    }
                    customBarDataSet.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getBarLabel(BarEntry barEntry) {
                            // Placeholder entries marked Blank or RED show no text; entries
                            // without data are ordinary values.
                            if(barEntry==null || barEntry.getData()==null){
                                return super.getBarLabel(barEntry);
                            }else {
                                if (barEntry.getData().toString().contains("Blank") || barEntry.getData().toString().contains("RED") ) {
                                    return "";
                                }else{
                                    return super.getBarLabel(barEntry);
                                }
                            }
                        }

                        @Override
                        public String getFormattedValue(float value) {
                            // Uses thousands grouping and no decimals, so 1234567.6 becomes
                            // "1,234,568"; zero, including padding entries, prints nothing.
                            if(value>0) {
                                return new DecimalFormat("###,###,###,##0").format(value);
                            }else{
                                return "";
                            }
                        }
                    });

                    dataSets.add(customBarDataSet);
                }
            }

            BarData data = new BarData(dataSets);
            data.setValueTextSize(8f);
            barChart.setData(data);
            // Label count is the entry total across all series in BarData.
            barChart.getXAxis().setLabelCount(barChart.getData().getEntryCount());
            barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(graphlabels));
            barChart.getXAxis().setTextColor(Color.BLACK);
            barChart.getBarData().setValueTextColor(Color.BLACK);
            barChart.setDrawGridBackground(false);
                    barChart.getDescription().setText("");
            barChart.setGridBackgroundColor(Color.argb(0, 0, 0, 0));
            barChart.setBackgroundColor(Color.argb(0, 0, 0, 0));
            barChart.getXAxis().setCenterAxisLabels(false);
            // A single series keeps 0.9-wide bars with labels under the bar centers.
            float space = 0.9f;
            barChart.getBarData().setBarWidth(space);
            if (dataSets.size() > 1) {
                // Bar width is chosen so each group spans exactly one x unit, since (barWidth +
                // 0.01) * n + 0.15 = 1. For 2 series, 0.85/2 - 0.01 = 0.415, and (0.415 + 0.01) *
                // 2 + 0.15 = 1.0.
                float barSpace = 0.85f/ dataSets.size();
                float groupSpace = 0.15f;
                barSpace = barSpace - 0.01f;
                barChart.getBarData().setBarWidth(barSpace);
                // groupBars moves the entries so that group i starts at x = i, hence the axis from
                // 0 to the first series' entry count and labels centered under each group.
                barChart.groupBars(0.0f, groupSpace, 0.01f);
                barChart.getXAxis().setCenterAxisLabels(true);
                barChart.getXAxis().setAxisMinimum(0);
                barChart.getXAxis().setAxisMaximum(dataSets.get(0).getEntryCount());
            }
            // Both y axes start at zero. The left axis draws neither labels nor a line, so only
            // relative heights and the values above the bars show.
            barChart.getAxisLeft().setAxisMinimum(0f);
            barChart.getXAxis().setGranularity(1f);
            barChart.getAxisRight().setAxisMinimum(0);
            barChart.getXAxis().setTextColor(Color.BLACK);
            barChart.getXAxis().setAxisLineColor(Color.BLACK);
            barChart.getAxisLeft().setAxisLineColor(Color.BLACK);
            barChart.getAxisLeft().setTextColor(Color.BLACK);


            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            barChart.getXAxis().setTextSize(8f);
            barChart.animateXY(700,700);
            barChart.getAxisLeft().setDrawGridLines(true);
            barChart.getXAxis().setDrawGridLines(false);

            barChart.getAxisLeft().setDrawGridLines(false);
            barChart.getAxisLeft().setDrawLabels(false);

            barChart.setDrawValueAboveBar(true);
            barChart.getLegend().setEnabled(false);
            barChart.getBarData().setDrawValues(true);
            barChart.getAxisRight().setDrawGridLines(false);

            barChart.getXAxis().setDrawLabels(true);
            // Right-axis labels and line follow rightAxisUsed, which is set while the series are
            // built.
            barChart.getAxisRight().setDrawLabels(rightAxisUsed);
            barChart.getAxisLeft().setDrawAxisLine(false);
            barChart.getAxisRight().setDrawAxisLine(rightAxisUsed);
            barChart.getXAxis().setDrawAxisLine(false);
            barChart.setClickable(false);
            barChart.setFocusable(false);
            barChart.setPinchZoom(false);
            barChart.setScaleEnabled(false);

            barChart.invalidate(); // refresh

        } else {
            // With no series, the chart's data is removed.
            barChart.clear();
        }
    }
}
