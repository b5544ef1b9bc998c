// Stand-in for MPAndroidChart's BarDataSet (not served by the registry): bar entries with their colours.
// The bar renderer asks getColor(stackIndex) for stacked bars, getColor(entryIndex) when the set has
// more than one colour, and getColor() otherwise.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    protected float lowOf(BarEntry e) {
        return e.isStacked() ? e.getNegativeSum() : e.getY();
    }

    @Override
    protected float highOf(BarEntry e) {
        return e.isStacked() ? e.getPositiveSum() : e.getY();
    }
}
