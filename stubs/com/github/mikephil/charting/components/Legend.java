// Stand-in for MPAndroidChart's Legend (not served by the registry): a row of colour squares with the
// data set (or slice) labels under the chart; with word wrap it flows onto more rows.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private boolean wordWrapEnabled;

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
