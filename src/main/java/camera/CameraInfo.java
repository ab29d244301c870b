/*
 * Pairs the system id of a camera that has a flash with the label shown for it; both fields are
 * set only in the constructor.
 */
package camera;

/** A camera with a flash: its id for the torch and a label for the settings' list. */
public class CameraInfo {
    public final String id;
    public final CharSequence label;

    public CameraInfo(String id, CharSequence label) {
        this.id = id;
        this.label = label;
    }
}
