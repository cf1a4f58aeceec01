package flipboard.model;

import android.graphics.drawable.Drawable;

/** An image as the server describes it, or one made in place with a {@link #drawable}. */
public class Image {
    public String largeURL;
    public String smallURL;
    public int original_width;
    public int original_height;
    /** Dominant colours as "#rrggbb" strings. */
    public String[] colors;
    /** Whether the image must be shown whole, never cropped. */
    public boolean noCrop;
    /** An image given in place rather than by URL; never part of the JSON. */
    public transient Drawable drawable;

    public boolean noCrop() { return noCrop; }

    /** The best URL there is: large, else small. */
    public String getUrl() { return largeURL != null ? largeURL : smallURL; }

    /** {@link #colors} as ARGB ints, or null. */
    public int[] getDominantColors() {
        if (colors == null) return null;
        int[] out = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            String c = colors[i].startsWith("#") ? colors[i].substring(1) : colors[i];
            long v = Long.parseLong(c, 16);
            out[i] = (int) (c.length() <= 6 ? v | 0xFF000000L : v);
        }
        return out;
    }

    public boolean hasSize() { return original_width > 0 && original_height > 0; }
}
