/*
 * Stand-in for the outside SIP/media SDK (not available): the audio stream used during calls.
 */
package com.beldanix.amsip;

import android.media.AudioManager;

public class AudioCompatibility {
    public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
}
