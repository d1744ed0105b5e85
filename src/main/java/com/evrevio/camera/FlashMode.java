package com.evrevio.camera;

import android.hardware.Camera;

/**
 * Flash modes the photo screen can offer, each with the camera parameter it stands for.
 */
public enum FlashMode {
    ALWAYS(Camera.Parameters.FLASH_MODE_ON),
    OFF(Camera.Parameters.FLASH_MODE_OFF),
    AUTO(Camera.Parameters.FLASH_MODE_AUTO);

    final String cameraMode;

    FlashMode(String cameraMode) {
        this.cameraMode = cameraMode;
    }
}
