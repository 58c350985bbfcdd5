/*
 * Fixes the attribute order of each custom view's R.styleable array by comparing it position by
 * position with the R.attr ids listed in the order the views read them. assertArrayEquals fails at
 * the first index where the two arrays differ, which catches both a reordering and a missing or
 * extra entry. The numeric prefix in each attribute name equals its index in the expected array,
 * so a new attribute must take the next number and be added here at that position.
 */
package com.telrodor.simplitecapp.GUI;

import static org.junit.Assert.assertArrayEquals;

import com.nero.tuneitup.R;

import org.junit.Test;

/**
 * The views read their attributes by index (case 0, 1, ... and getString(n)), so each R.styleable
 * array must list the attributes in the order the code reads them. aapt sorts the arrays by attr
 * id; a wrong order would silently hand one attribute's value to another.
 */
public class StyleableOrderTest {

    @Test
    public void buttonView() {
        // Fifteen entries, indexes 0 to 14. bv11_unused keeps its slot, so bv12_cornerRadius and
        // the entries after it stay at indexes 12 to 14.
        assertArrayEquals(new int[]{R.attr.bv00_text, R.attr.bv01_detailText, R.attr.bv02_textColor,
                R.attr.bv03_detailTextColor, R.attr.bv04_textSize, R.attr.bv05_detailTextSize,
                R.attr.bv06_height, R.attr.bv07_width, R.attr.bv08_marginHorizontal,
                R.attr.bv09_paddingHorizontal, R.attr.bv10_backgroundColor, R.attr.bv11_unused,
                R.attr.bv12_cornerRadius, R.attr.bv13_strokeWidth, R.attr.bv14_strokeColor},
                R.styleable.ButtonView);
    }

    @Test
    public void circularProgressBarAndWidgetFaces() {
        assertArrayEquals(new int[]{R.attr.cp00_progress1Color, R.attr.cp01_progress2Color,
                R.attr.cp02_progress3Color, R.attr.cp03_backgroundColor, R.attr.cp04_title,
                R.attr.cp05_titleColor, R.attr.cp06_subtitle, R.attr.cp07_subtitleColor,
                R.attr.cp08_strokeWidth}, R.styleable.CircularProgressBar);
        // wc03_unused likewise holds index 3, so wc04_title is read at 4.
        assertArrayEquals(new int[]{R.attr.wc00_foregroundColor, R.attr.wc01_toastColor,
                R.attr.wc02_titleColor, R.attr.wc03_unused, R.attr.wc04_title},
                R.styleable.BoostAppWidgetControl);
    }

    @Test
    public void listItemOverheadAndTile() {
        assertArrayEquals(new int[]{R.attr.lv00_header1, R.attr.lv01_header2, R.attr.lv02_description1,
                R.attr.lv03_description2, R.attr.lv04_column1Width, R.attr.lv05_column2Width,
                R.attr.lv06_boldDescription, R.attr.lv07_image, R.attr.lv08_checkBoxMarginRight,
                R.attr.lv09_showCheckBox, R.attr.lv10_checked, R.attr.lv11_disabled},
                R.styleable.ListViewItem);
        // Even a one-entry array is checked, so an attribute added to OverheadActionView would
        // change its length and fail here.
        assertArrayEquals(new int[]{R.attr.oa00_state}, R.styleable.OverheadActionView);
        assertArrayEquals(new int[]{R.attr.tv00_title, R.attr.tv01_content, R.attr.tv02_description,
                R.attr.tv03_icon, R.attr.tv04_busy}, R.styleable.TileView);
    }
}
