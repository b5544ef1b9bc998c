// Stand-in for zhpan's IndicatorOptions (not served by the registry): the look of the page
// indicator - colours, slider sizes and gap (pixels), style, slide mode and page count.
package com.zhpan.indicator.option;

import android.content.res.Resources;
import android.graphics.Color;

public class IndicatorOptions {

    private int normalSliderColor = Color.rgb(0xCC, 0xCC, 0xCC);
    private int checkedSliderColor = Color.rgb(0x66, 0x66, 0x66);
    private float normalSliderWidth;
    private float checkedSliderWidth;
    private float sliderHeight;
    private float sliderGap;
    private int indicatorStyle;
    private int slideMode;
    private int pageSize;

    public IndicatorOptions() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        normalSliderWidth = 8 * density;
        checkedSliderWidth = 8 * density;
        sliderHeight = 8 * density;
        sliderGap = 8 * density;
    }

    public void setSliderColor(int normalColor, int checkedColor) {
        normalSliderColor = normalColor;
        checkedSliderColor = checkedColor;
    }

    public int getNormalSliderColor() {
        return normalSliderColor;
    }

    public int getCheckedSliderColor() {
        return checkedSliderColor;
    }

    /** Sets the width of both the normal and the checked slider. */
    public void setSliderWidth(float sliderWidth) {
        normalSliderWidth = sliderWidth;
        checkedSliderWidth = sliderWidth;
    }

    public float getNormalSliderWidth() {
        return normalSliderWidth;
    }

    public float getCheckedSliderWidth() {
        return checkedSliderWidth;
    }

    public float getSliderHeight() {
        return sliderHeight;
    }

    public float getSliderGap() {
        return sliderGap;
    }

    public void setSliderGap(float sliderGap) {
        this.sliderGap = sliderGap;
    }

    /** 0 draws circles; any other style draws rounded bars. */
    public void setIndicatorStyle(int indicatorStyle) {
        this.indicatorStyle = indicatorStyle;
    }

    public int getIndicatorStyle() {
        return indicatorStyle;
    }

    /** 0 jumps to the selected page; any other mode follows the scroll smoothly. */
    public void setSlideMode(int slideMode) {
        this.slideMode = slideMode;
    }

    public int getSlideMode() {
        return slideMode;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
