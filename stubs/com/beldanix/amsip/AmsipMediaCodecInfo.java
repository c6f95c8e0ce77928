/*
 * Stand-in for the outside SIP/media SDK (not available): one hardware codec found by
 * AmsipMediaCodecFinder.
 */
package com.beldanix.amsip;

public class AmsipMediaCodecInfo {
    private final String mName;
    public int mColorFormat;

    public AmsipMediaCodecInfo(String name, int colorFormat) {
        mName = name;
        mColorFormat = colorFormat;
    }

    public String getName() {
        return mName;
    }
}
