package com.ixsatra.app.widgets;

/**
 * One pie slice: its value and the color of its wedge.
 */
public class PieDetailsItem {
    public int value;
    public int color;
}
