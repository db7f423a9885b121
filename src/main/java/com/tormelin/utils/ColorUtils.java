package com.tormelin.utils;

import android.graphics.Color;

public final class ColorUtils {
    private static final ThreadLocal<double[]> xyzBuffer = new ThreadLocal<>();

    /**
     * Return the brightness value of {@code color} between 0 and 1.
     * This method computes the CIE 1931 luminance Y which represents
     * the relative brightness of color.
     * If it is less than 0.5, we can consider the color to be dark.
     */
    public static double getLuminance(int color) {
        double[] xyz = xyzBuffer.get();
        if (xyz == null) {
            xyz = new double[3];
            xyzBuffer.set(xyz);
        }

        double red = Color.red(color) / 255.0;
        red = red < 0.04045 ? red / 12.92 : Math.pow((red + 0.055) / 1.055, 2.4);
        double green = Color.green(color) / 255.0;
        green = green < 0.04045 ? green / 12.92 : Math.pow((green + 0.055) / 1.055, 2.4);
        double blue = Color.blue(color) / 255.0;
        blue = blue < 0.04045 ? blue / 12.92 : Math.pow((blue + 0.055) / 1.055, 2.4);

        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }
        xyz[0] = 100 * (0.4124 * red + 0.3576 * green + 0.1805 * blue);
        xyz[1] = 100 * (0.2126 * red + 0.7152 * green + 0.0722 * blue);
        xyz[2] = 100 * (0.0193 * red + 0.1192 * green + 0.9505 * blue);
        return xyz[1] / 100;
    }
}
