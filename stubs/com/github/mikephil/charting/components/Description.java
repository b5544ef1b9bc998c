// Stand-in for MPAndroidChart's Description (not served by the registry): a small text drawn in the
// chart's bottom-right corner when enabled and not empty.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public Description() {
        setTextSize(8f);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
