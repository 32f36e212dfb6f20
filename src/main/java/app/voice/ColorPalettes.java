package app.voice;

/**
 * Each inner array holds exactly two ARGB colors: background at index 0, accent at index 1.
 */
public abstract class ColorPalettes {

    /** Color pairs: a light background and a stronger accent. */
    public static final int[][] palettes = {
        {0xFFEFF6FF, 0xFF2563EB}, {0xFFECFDF3, 0xFF16A34A},
        {0xFFFFF7ED, 0xFFD97706}, {0xFFFEF2F2, 0xFFE53935},
        {0xFFDBEAFE, 0xFF1D4ED8}, {0xFFEDF1F5, 0xFF4E5968}
    };

}
