/*
 * A serializable wrapper around one name, so these keys can travel inside AppSettings.
 */
package core;

import java.io.Serializable;

/** The key of a screen or feature; a locked feature is unlocked under this name. */
public class ScreenKey implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;

    public ScreenKey(String name) {
        this.name = name;
    }
}
