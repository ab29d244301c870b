/*
 * A serializable description of one background theme, kept in AppSettings.theme and saved with it.
 * Colors are packed ints, the alpha and brightness fields range from 0 to 1, and the field
 * defaults describe the sunrise theme. hasImageSequence tells callers whether there is one image
 * per brightness step, and it decides this by the key alone.
 */
package config;

import java.io.Serializable;

/** A background theme of the clock screen. */
public class ThemeSpec implements Serializable {
    private static final long serialVersionUID = 1L;
    public String key = "sunrise";
    public int primaryColor;
    public int secondaryColor;
    public int iconColor;
    public int iconOverlayColor;
    /** Alpha of the info texts, 0..1. */
    public float infoAlpha = 0.5f;
    /** Alpha of the screen when it is off, 0..1. */
    public float offAlpha = 0.5f;
    public boolean visible = true;
    public boolean animated;
    /** Screen light (alpha 0..1) of the clock screen with this theme. */
    public float brightness = 1f;
    /** Start of the background images' names: prefix + "p" or "l" (orientation) [+ step 00..39]. */
    public String imagePrefix = "sun";

    /** The sunrise themes have one background image per brightness step. */
    public boolean hasImageSequence() {
        return "sunrise".equals(key);
    }
}
