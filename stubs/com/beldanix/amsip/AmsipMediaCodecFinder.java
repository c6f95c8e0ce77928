/*
 * Stand-in for the outside SIP/media SDK (not available): lists the device's H.264 encoders and
 * decoders from Android's MediaCodecList, once, on a background thread. totalSize counts the codecs
 * looked at so far and codecCount the codecs to look at; both are equal when the lookup is done.
 */
package com.beldanix.amsip;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;

public class AmsipMediaCodecFinder {
    private static final String AVC = "video/avc";

    public static volatile int totalSize;
    public static volatile int codecCount;
    public static volatile boolean codec_loaded;
    public static ArrayList<AmsipMediaCodecInfo> AvcEncoders;
    public static ArrayList<AmsipMediaCodecInfo> AvcDecoders;
    private static boolean sStarted;

    static synchronized void start() {
        if (sStarted) {
            return;
        }
        sStarted = true;
        new Thread(AmsipMediaCodecFinder::find, "amsip-codecs").start();
    }

    private static void find() {
        ArrayList<AmsipMediaCodecInfo> encoders = new ArrayList<>();
        ArrayList<AmsipMediaCodecInfo> decoders = new ArrayList<>();
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            codecCount = infos.length;
            for (MediaCodecInfo info : infos) {
                for (String type : info.getSupportedTypes()) {
                    if (AVC.equalsIgnoreCase(type)) {
                        for (int color : info.getCapabilitiesForType(type).colorFormats) {
                            (info.isEncoder() ? encoders : decoders).add(new AmsipMediaCodecInfo(info.getName(), color));
                        }
                    }
                }
                totalSize++;
            }
        } catch (RuntimeException e) {
            AmsipLog.w("AmsipMediaCodecFinder", "codec lookup failed: " + e);
            totalSize = codecCount;
        }
        AvcEncoders = encoders;
        AvcDecoders = decoders;
        codec_loaded = true;
    }
}
