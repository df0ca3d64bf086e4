package org.cylerix.dk.redfeed.shared;

import android.graphics.Color;

/**
 * Contrast helpers built on the sRGB relative-luminance formula used by the WCAG contrast ratio.
 */
public final class ColorUtils {

    /**  Minimum contrast depicting larger text, e.g. headlines. */
    public static final float MIN_CONTRAST_LARGE = 3.0f;

    /**
     * Ratio required for normal-size body text, compared with 3.0 for large text.
     */
    public static final float MIN_CONTRAST_NORMAL = 4.5f;

    /** Keep this absurdly small to make the algorithm converge quickly. */
    private static final int SEARCH_PRECISION = 10;

    /**
     * The search range starts at 0..255. It halves from 255 to 127, 63, 31, 15 and then 7, so the
     * 10-step precision is reached after about 5 iterations and this cap is not hit.
     */
    private static final int MAX_SEARCH_ITERATIONS = 10;

    private ColorUtils() {}

    /**
     * A helper method for blending two colors.
     */
    private static int blendColors(int foreground, int background) {
        // Alpha-over blend. For example, white at alpha 128 (0.502) over opaque black gives red =
        // 255 * 0.502 ≈ 128. Only the RGB of the result feeds into relativeLuminance.
        final float fgAlpha = Color.alpha(foreground) / 255f;
        final float bgAlpha = Color.alpha(background) / 255f;

        float redIntermediate = (Color.red(foreground) * fgAlpha)
                + (Color.red(background) * bgAlpha * (1 - fgAlpha));
        float greenIntermediate = (Color.green(foreground) * fgAlpha)
                + (Color.green(background) * bgAlpha * (1 - fgAlpha));
        float blueIntermediate = (Color.blue(foreground) * fgAlpha)
                + (Color.blue(background) * bgAlpha * (1 - fgAlpha));
        float alphaIntermediate = (fgAlpha + bgAlpha) * (1 - fgAlpha);

        int red = (int) redIntermediate;
        int green = (int) greenIntermediate;
        int blue = (int) blueIntermediate;
        int alpha = (int) alphaIntermediate;
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Compute and return the luminance of a color.
     *
     * @param color The color to convert, must not be translucent.
     * @return A value in the range 0-1. A value of zero is the very darkest and one the very
     * brightest.
     */
    private static double relativeLuminance(int color) {
        final double R = Color.red(color) / 255d;
        // Linearize each sRGB channel. Values below 0.03928 use the straight segment, so 0 maps to
        // 0 and 1.0 maps to 1.0.
        final double r = R < 0.03928d ? R / 12.92d : Math.pow((R + 0.055d) / 1.055d, 2.4d);

        final double G = Color.green(color) / 255d;
        final double g = G < 0.03928d ? G / 12.92d : Math.pow((G + 0.055d) / 1.055d, 2.4d);

        final double B = Color.blue(color) / 255d;
        final double b = B < 0.03928d ? B / 12.92d : Math.pow((B + 0.055d) / 1.055d, 2.4d);

        // The weights add up to 1, so white gives 1.0 and black gives 0.0.
        return (0.2126d * r) + (0.7152d * g) + (0.0722d * b);
    }

    /**
     * Compute the difference of luminance of two colors.
     *
     * @param color1 The first of the two colors, the order does not matter.
     *               This argument may be translucent.
     * @param color2 The other one of the two colors, the order does not matter.
     *               This argument must not be translucent.
     * @return A value in the range 1-21.
     */
    private static double contrastRatio(int color1, int color2) {
        // The background has to be opaque because the foreground is blended onto it before
        // measuring.
        if (Color.alpha(color2) != 255) {
            throw new IllegalArgumentException("background can not be translucent");
        }

        if (Color.alpha(color1) < 255) {
            // First blend color1 with bg
            color1 = blendColors(color1, color2);
        }

        // The 0.05 offset avoids dividing by zero for black. White against black gives 1.05 / 0.05
        // = 21, and identical colors give 1.
        final double luminance1 = relativeLuminance(color1) + 0.05d;
        final double luminance2 = relativeLuminance(color2) + 0.05d;

        return Math.max(luminance1, luminance2) /  Math.min(luminance1, luminance2);
    }

    /**
     * Binary search to find the lowest alpha value that goes above contrast ratio when
     * overlaying the given background.
     *
     * @param foreground An RGB color, the alpha value is ignored.
     * @param background A fully opaque RGB color behind the foreground. If this is translucent,
     *                   an IllegalArgumentException will be thrown.
     * @param ratio The contrast ratio to exceed to pass as a valid contrasting color.
     * @return Any integer in the range of 0-255 which represents a valid alpha for the
     * foreground to be overlaid on the background or -1 if none is valid.
     */
    private static int findAlphaForContrast(int foreground, int background, double ratio) {
        int low = 0;
        int high = 255;

        if (Color.alpha(background) != 255) {
            throw new IllegalArgumentException("background can not be translucent");
        }

        // test the upper bound. If it's too small, just quit now.
        if (contrastRatio(withAlpha(foreground, 255), background) < ratio) {
            return -1;
        }

        // Invariant: high always meets the ratio. The returned alpha can therefore be up to
        // SEARCH_PRECISION above the true minimum, but never below it.
        for (int i = 0; i <= MAX_SEARCH_ITERATIONS && (high - low) > SEARCH_PRECISION; ++i) {
            final int test = (low + high) / 2;
            final double contrast = contrastRatio(withAlpha(foreground, test), background);
            if (contrast < ratio) {
                low = test;
            } else {
                high = test;
            }
        }
        return high;
    }

    /**
     * Find a valid color alpha giving a contrast ratio with the given background color which is
     * more contrasting than ratio we want to exceed. White and black are checked first (in this
     * order), linear binary search to find an alpha is performed for each of them.
     *
     * @param background      A fully opaque RGB color.
     * @param minContrastRatio The minimum contrast ratio to exceed.
     * @return A, in the sense of having a contrast ratio of at least ratio, different RGB color or
     * 0 (fully transparent, which no found color is) if no such color was found.
     */
    public static int getContrastingTextColor(int background, float minContrastRatio) {
        // We first try white and black. It is nice to get black and white if that is possible.
        int best = Color.TRANSPARENT;
        // White is tried first. Black is only tried when fully opaque white cannot reach the
        // ratio.
        int bestAlpha = findAlphaForContrast(Color.WHITE, background, minContrastRatio);

        if (bestAlpha >= 0) {
            // We found a valid alpha value.
            best =  withAlpha(Color.WHITE, bestAlpha);
        } else {
            // White does not yield a valid alpha. Try Black.
            bestAlpha = findAlphaForContrast(Color.BLACK, background, minContrastRatio);
            if (bestAlpha >= 0) {
                // We found a valid alpha value.
                best = withAlpha(Color.BLACK, bestAlpha);
            }
        }
        return best;
    }

    /**
     * Converts RGB components (0-255) to hue (degrees), saturation and lightness (0-1).
     */
    public static void rgbToHsl(int r, int g, int b, float[] hsl) {
        // The output array holds hue, saturation and lightness. For example,
        // (255, 0, 0) gives [0, 1, 0.5].
        final float rf = r / 255f;
        final float gf = g / 255f;
        final float bf = b / 255f;

        final float max = Math.max(rf, Math.max(gf, bf));
        final float min = Math.min(rf, Math.min(gf, bf));
        final float deltaMaxMin = max - min;

        float h;
        float s;
        float l = (max + min) / 2f;

        if (max == min) {
            // Monochromatic
            s = h = 0f;
        } else {
            if (max == rf) {
                h = (((gf - bf) / deltaMaxMin) + 6f) % 6f;
            } else if (max == gf) {
                h = ((bf - rf) / deltaMaxMin) + 2f;
            } else {
                h = ((rf - gf) / deltaMaxMin) + 4f;
            }

            // The denominator is zero only when l is 0 or 1. Both cases mean max == min, which the
            // branch above already handles.
            s = deltaMaxMin / (1f - Math.abs((2 * l) - 1f));
        }

        hsl[0] = (h * 60f) % 360f;
        hsl[1] = s;
        hsl[2] = l;
    }

    /**
     * @param hsl   Array of hue (degrees), saturation, and lightness float (0 - 1.0)
     * @return opaque rgb integer.
     */
    public static int hslToRgb(float[] hsl) {
        // Initialize variables
        int red = 0;
        int green = 0;
        int blue = 0;
        float x = 0;
        float m = 0;

        float h = hsl[0]; // color vertex along spectrum wheel
        float s = hsl[1]; // saturation 
        float l = hsl[2]; // luminance

        // Calculate the hexa point
        float chr = (1 - Math.abs(2 * l - 1)) * s; // determine chroma
        // Hue sector from 0 to 5. An exact 360 yields 6, which is treated like sector 5. For
        // example, h = 150 gives sector 2 and x = chr * 0.5.
        int hDash = (int) (h / 60);
        x = chr * (1 - Math.abs((h / 60) % 2 - 1)); // make x relative to c
        // m shifts every channel so that (max + min) / 2 equals l.
        m = l - (0.5f * chr); // determined the lightness modifier

        switch (hDash) {
            case 0: {
                red = Math.round(255 * (chr + m));
                green = Math.round(255 * (x + m));
                blue = Math.round(255 * m);
                break;
            }
            case 1: {
                red = Math.round(255 * (x + m));
                green = Math.round(255 * (chr + m));
                blue = Math.round(255 * m);
                break;
            }
            case 2: {
                red = Math.round(255 * m);
                green = Math.round(255 * (chr + m));
                blue = Math.round(255 * (x + m));
                break;
            }
            case 3: {
                red = Math.round(255 * m);
                green = Math.round(255 * (x + m));
                blue = Math.round(255 * (chr + m));
                break;
            }
            case 4: {
                red = Math.round(255 * (x + m));
                green = Math.round(255 * m );
                blue = Math.round(255 * (chr + m));
                break;
            }
            case 5:
            case 6: {
                red = Math.round(255 * (chr + m));
                green = Math.round(255 * m);
                blue = Math.round(255 * (x + m));
                break;
            }
        }

        // Clamp any rounding overshoot back into the 0..255 range.
        if (red < 0) red = 0;
        else if (red > 255) red = 255;
        if (green < 0) green = 0;
        else if (green > 255) green = 255;
        if (blue < 0) blue = 0;
        else if (blue > 255) blue = 255;

        return Color.rgb(red, green, blue);
    }

    /**
     * Set the alpha component of color to be alpha.
     */
    public static int withAlpha(int color, int alpha) {
        // & binds tighter than |, so the old alpha byte is cleared before the new one is set. For
        // example, withAlpha(0xffffffff, 128) gives 0x80ffffff. Alpha must be between 0 and 255.
        return color & 0x00ffffff | (alpha << 24);
    }
}
