// Stand-in for flask's color picker library (not served by the registry): told the colour each time
// the user picks a new one on a ColorPickerView (or changes its lightness).
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
