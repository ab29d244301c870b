package camera;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The cameras with a flash (interim; step 4 gives the whole class). */
public class CameraManager {
    public List<CameraInfo> cameraList = new ArrayList<>();

    public static CameraManager getInstance(Context context) {
        return new CameraManager();
    }
}
