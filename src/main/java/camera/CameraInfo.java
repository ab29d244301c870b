package camera;

/** A camera with a flash. */
public class CameraInfo {
    public String id;
    public CharSequence label;
}
