// Stand-in for the Linphone SDK (org.linphone.mediastream), which no registry serves: only the
// members the app calls.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

/** The device's cameras. */
public class AndroidCameraConfiguration {

    public static boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
