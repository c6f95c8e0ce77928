package com.beldanix.widgets;

/**
 * Picks a colour for a key from a fixed palette. The choice depends only on the key's hashCode,
 * so equal keys always get the same colour.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            0xfff44336, // red
            0xffe91e63, // pink
            0xff9c27b0, // purple
            0xff673ab7, // deep purple
            0xff3f51b5, // indigo
            0xff2196f3, // blue
            0xff03a9f4, // light blue
            0xff00bcd4, // cyan
            0xff009688, // teal
            0xff4caf50, // green
            0xff8bc34a, // light green
            0xffff9800, // orange
            0xffff5722, // deep orange
            0xff795548, // brown
            0xff607d8b  // blue grey
    });

    private final int[] mColors;

    private ColorGenerator(int[] colors) {
        mColors = colors;
    }

    public int getColor(Object key) {
        return mColors[Math.floorMod(key.hashCode(), mColors.length)];
    }
}
