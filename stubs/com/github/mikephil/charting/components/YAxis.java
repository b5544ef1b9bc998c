// Stand-in for MPAndroidChart's YAxis (not served by the registry): a value axis on the left or right
// side; without set limits it leaves 10% room below and above the data.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency side;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    @Override
    protected float spaceBelow() {
        return 0.1f;
    }

    @Override
    protected float spaceAbove() {
        return 0.1f;
    }
}
