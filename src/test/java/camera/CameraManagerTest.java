/*
 * Checks under Robolectric that the app's CameraManager lists only cameras with a flash and
 * switches the torch through the system camera service. addCamera registers a back-facing camera
 * on the shadow of the system service before the app's manager is obtained.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    static void addCamera(Context context, String id, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The app's class shares the simple name CameraManager, so the system service is cast with
        // its full name.
        shadowOf((android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
    }

    @Test
    public void torchOfTheCameraWithAFlashGoesOnAndOff() {
        Context context = RuntimeEnvironment.getApplication();
        addCamera(context, "0", true);
        addCamera(context, "1", false);
        CameraManager cameras = CameraManager.getInstance(context);
        // Camera 1 has no flash, so only camera 0 is listed.
        assertEquals(1, cameras.cameraList.size());
        CameraInfo camera = cameras.cameraList.get(0);
        assertEquals("0", camera.id);
        // The label combines the back lens facing with the id.
        assertEquals("Back camera 0", camera.label.toString());

        android.hardware.camera2.CameraManager system =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameras.setTorch(context, camera.id, true);
        // The torch state is read from the shadow system service, so the assertion checks what
        // reached Android, not the app's own record.
        assertTrue(shadowOf(system).getTorchMode("0"));
        cameras.setTorch(context, camera.id, false);
        assertFalse(shadowOf(system).getTorchMode("0"));
    }
}
