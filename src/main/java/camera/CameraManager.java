/*
 * Finds the device's cameras that have a flash through the camera2 system service and switches
 * their torch. Each getInstance call builds a new instance that queries the service once in its
 * constructor, keeps the flash cameras in system order, and labels each by the direction its lens
 * faces. setTorch asks the service again on every call. Camera access errors are reported and
 * swallowed, so callers get a partial or empty list, or a torch that did not change, never an
 * exception.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import com.gallatra.powernap.R;

import java.util.ArrayList;
import java.util.List;

import core.ErrorReporter;

/** The flashlight: the device's cameras that have a flash, and their torch. */
public class CameraManager {
    /** The cameras with a flash, in the system's order. */
    public final List<CameraInfo> cameraList = new ArrayList<>();

    /** The cameras as the system lists them now. */
    public static CameraManager getInstance(Context context) {
        // Nothing is cached: every call queries the cameras again and returns a new list.
        return new CameraManager(context.getApplicationContext());
    }

    private CameraManager(Context context) {
        android.hardware.camera2.CameraManager cameras = system(context);
        try {
            for (String id : cameras.getCameraIdList()) {
                CameraCharacteristics characteristics = cameras.getCameraCharacteristics(id);
                // A missing flash characteristic comes back as null and counts as no flash.
                if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    // The camera id is the label's format argument, so two cameras facing the same
                    // way still get different labels.
                    cameraList.add(new CameraInfo(id, context.getString(labelOf(characteristics), id)));
                }
            }
        } catch (CameraAccessException e) {
            // A failure ends the loop, so cameras found before it stay in the list and the rest
            // are left out.
            ErrorReporter.instance.report(e);
        }
    }

    private static int labelOf(CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        // A camera whose facing is unknown is labelled as a back camera.
        if (facing == null || facing == CameraCharacteristics.LENS_FACING_BACK) {
            return R.string.camera_back;
        }
        // Any facing other than back or front, such as an external camera, gets the external
        // label.
        return facing == CameraCharacteristics.LENS_FACING_FRONT ? R.string.camera_front : R.string.camera_external;
    }

    /** Switches the torch of the camera cameraId on or off (from Android 6 on). */
    public void setTorch(Context context, String cameraId, boolean on) {
        // Torch mode exists only from API 23, so on older devices the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            system(context).setTorchMode(cameraId, on);
        } catch (CameraAccessException e) {
            ErrorReporter.instance.report(e);
        }
    }

    private static android.hardware.camera2.CameraManager system(Context context) {
        return (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
}
