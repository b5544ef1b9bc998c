/*
 * Shows a pie chart built from a column-wise result. In dashboard mode only,
 * setColumnWiseResultHashMap keeps each non-Label column whose first value exceeds a threshold,
 * and setGraphLayout turns each kept column into one slice. A "$$$<color>" key suffix sets that
 * slice's color; other slices take the next color of a fixed five-color palette. The LinkedHashMap
 * keeps column order, so slices and their colors line up in the same order.
 */
package brarinix;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.valtavel.hr.R;

import helper_classes.HexLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class PieChartView extends ConstraintLayout {

    public PieChart pieChart;
    ColumnWiseResultHashMap columnWiseResultHashMap;
    LinkedHashMap<String, ArrayList<String>> pieHashmap;
    ArrayList<String> graphlabels;
    Context context;
    public PieChartView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView(){
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.piechart_view, this, true);
        pieChart = view.findViewById(R.id.pieChart);
        graphlabels = new ArrayList<String>();
        pieHashmap = new LinkedHashMap<>();
    }

    /**
     * Returns the live map typed as HashMap; setPieHashmap below replaces it without redrawing.
     */
    public HashMap<String, ArrayList<String>> getPieHashmap() {
        return pieHashmap;
    }

    public void setPieHashmap(LinkedHashMap<String, ArrayList<String>> pieHashmap) {
        this.pieHashmap = pieHashmap;
    }

    public ArrayList<String> getGraphlabels() {
        return graphlabels;
    }

    public void setGraphlabels(ArrayList<String> graphlabels) {
        this.graphlabels = graphlabels;
    }

    public ColumnWiseResultHashMap getColumnWiseResultHashMap() {
        return columnWiseResultHashMap;
    }

    /**
     * Needs chart data, which exists only after setColumnWiseResultHashMap has produced at least
     * one slice; the array replaces the colors chosen in setGraphLayout.
     */
    public void setPieChartColors(int[] colorArray) {
        PieDataSet dataSet = (PieDataSet) pieChart.getData().getDataSet();
        dataSet.setColors(colorArray);
    }

    /**
     * When isDashboard is false, no column is kept and the chart is cleared. The filter is strict:
     * with filterBelowValue 0, first values "12", "0" and "5" keep only the 12 and 5 columns.
     */
    public void setColumnWiseResultHashMap(ColumnWiseResultHashMap columnWiseResultHashMap, boolean isDashboard, float filterBelowValue) {
        this.columnWiseResultHashMap = columnWiseResultHashMap;
        graphlabels.clear();
        pieHashmap.clear();
        for (ResultColumn resultColumn : columnWiseResultHashMap.getValues()) {
            if (!resultColumn.getColumnID().equals("Label")) {
                if (isDashboard) {
                    // Only a column's first value is read; a non-numeric one throws
                    // NumberFormatException.
                    float val = Float.parseFloat(resultColumn.getValues().get(0));
                    if (val > filterBelowValue) {
                        pieHashmap.put(resultColumn.getColumnID(), resultColumn.getValues());
                    }
                }
            }
        }
        setGraphLayout();

    }

    private void setGraphLayout(){
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        ArrayList<Integer> sliceBorder = new ArrayList<>();
        int colors[] = {-65536, -1341132, -16744395, -16737892, -15836688};
        List<Integer> c = new ArrayList<>();

        if(pieHashmap.size()>0) {

            // Palette index that advances only for slices without their own color and wraps after
            // five. Keys A, B$$$<c> and C give A colors[0], B the parsed <c>, and C colors[1].
            int col = 0;

            for (Map.Entry<String, ArrayList<String>> entry : pieHashmap.entrySet()) {
                String key = entry.getKey().toString();
                HexLog.d("Pie", "PieHashMap M:" + key
                );
                float val = Float.parseFloat(entry.getValue().get(0));
                PieEntry pieEntry = new PieEntry(val, key);
                HexLog.d("Pie Map", "Legend:" + key + ",Val:" + val);
                if (key.contains("$$$")) {
                    // Everything after $$$ must parse as an int color; the text before it becomes
                    // the slice label.
                    c.add(Integer.parseInt(key.substring(key.indexOf("$$$") + 3)));
                    pieEntry.setLabel(key.substring(0, key.indexOf("$$$")));
                } else {
                    c.add(colors[col]);
                    col = (col + 1) % 5;
                }
                pieEntries.add(pieEntry);

            }

            PieDataSet dataSet = new PieDataSet(pieEntries, "");
            // Appends % to the truncated raw value, since percent values are not enabled on this
            // chart, so a 12.7 slice reads "12%". Values at or below zero show nothing.
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getPieLabel(float value, PieEntry pieEntry) {
                    if(value>0) {
                        return (int) value + "%";
                    }else{
                        return "";
                    }
                }
            });
            dataSet.setSliceSpace(4f);
            dataSet.setSelectionShift(10f);
            pieChart.getDescription().setEnabled(false);
            // Slice labels sit outside the slices with connector lines; the second group of line
            // settings overrides the first, leaving 80%, 0.4 and 0.1.
            dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            dataSet.setValueLineColor(getResources().getColor(R.color.colorPrimary));
            dataSet.setValueLinePart1OffsetPercentage(90.f);
            dataSet.setValueLinePart1Length(0.43f);
            dataSet.setValueLinePart2Length(0.1f);
            dataSet.setValueLinePart1OffsetPercentage(80.f);
            dataSet.setValueLinePart1Length(0.4f);
            dataSet.setValueLinePart2Length(0.1f);
            dataSet.setValueLineWidth(2f);
            dataSet.setColors(c);
            PieData data = new PieData(dataSet);
            data.setValueTextSize(12f);
            data.setValueTextColor(Color.BLACK);
            pieChart.setData(data);
            pieChart.setEntryLabelColor(Color.BLACK);
            pieChart.invalidate();
            pieChart.setHoleColor(Color.TRANSPARENT);
            pieChart.getLegend().setWordWrapEnabled(true);
            pieChart.getLegend().setTextColor(Color.WHITE);
            pieChart.getLegend().setEnabled(false);
            pieChart.setExtraBottomOffset(20f);
            pieChart.setExtraTopOffset(20f);
            pieChart.setExtraLeftOffset(20f);
            pieChart.setExtraRightOffset(20f);
            pieChart.setRotationEnabled(true);

        } else {
            // With no slices, the chart's data is removed.
            pieChart.clear();
        }
    }
}
