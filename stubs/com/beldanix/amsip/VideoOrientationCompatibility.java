/*
 * Stand-in for the outside SIP/media SDK (not available): the rotation, in quarter turns, written
 * into each outgoing camera frame, per display rotation and camera facing. A rotation the user
 * chose is saved in the preferences and wins over the default.
 */
package com.beldanix.amsip;

import android.content.SharedPreferences;

public class VideoOrientationCompatibility {
    private final SharedPreferences mPreferences;

    public VideoOrientationCompatibility(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    private static String key(boolean front, int displayRotation) {
        return "key_video_rotation_" + (front ? "front_" : "rear_") + displayRotation;
    }

    /** Front camera: the sensor is mirrored, so the display rotation adds to its 270 degrees. */
    public int getFrontFacingCameraImageRotation(int displayRotationDegrees) {
        return mPreferences.getInt(key(true, displayRotationDegrees), ((270 + displayRotationDegrees) / 90) % 4);
    }

    /** Rear camera: its 90 degrees less the display rotation. */
    public int getRearCameraImageRotation(int displayRotationDegrees) {
        return mPreferences.getInt(key(false, displayRotationDegrees), ((450 - displayRotationDegrees) / 90) % 4);
    }

    public void saveImageRotation(boolean frontCamera, int displayRotation, int imageRotation) {
        mPreferences.edit().putInt(key(frontCamera, displayRotation), imageRotation).apply();
    }
}
