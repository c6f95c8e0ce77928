/*
 * Shows the advanced video settings screen: three check boxes loaded from an XML resource plus two
 * list preferences built at run time, one offering the H264 hardware encoders and one the decoders
 * held in AmsipMediaCodecFinder. Each list entry is a codec name followed by a short label for its
 * color format in parentheses, and that same text is both shown and stored. Each list is enabled
 * only while its matching hardware check box is on. While resumed, the fragment listens for
 * preference changes, refreshes the affected summary or enabled state, and reports each change to
 * the hosting ActivitySettings through optimizePreferenceReset.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipMediaCodecInfo;

import java.util.ArrayList;

public class FragmentMediaAdvancedVideoSettings extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Root of the loaded preferences; onCreate uses it to find the check boxes and read stored
     * values, and the pause, resume and change handlers reuse it.
     */
    private PreferenceScreen mPS_main;

    private CheckBoxPreference mCBP_video_disablecamera;
    private CheckBoxPreference mCBP_h264hw_encoder;
    private CheckBoxPreference mCBP_h264hw_decoder;

    /**
     * Built in code rather than in the XML, so they exist only once onCreate has run; the change
     * listener toggles their enabled state and summaries.
     */
    private ListPreference mLP_h264e;
    private ListPreference mLP_h264d;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_media_advanced_video);
        mPS_main = this.getPreferenceScreen();

        // The new category is attached to this nested screen, so the resource must hold a
        // PreferenceScreen under this key, or the cast or the later addPreference fails.
        final PreferenceScreen ps = (PreferenceScreen) mPS_main
                .findPreference("key_videocodec_advanced");

        mCBP_h264hw_decoder = (CheckBoxPreference) mPS_main
                .findPreference("key_videocodec_h264_hw_decoder");
        mCBP_h264hw_decoder.setSummary(mPS_main.getSharedPreferences().getBoolean(
                "key_videocodec_h264_hw_decoder", false) ? "ON" : "OFF");

        mCBP_h264hw_encoder = (CheckBoxPreference) mPS_main
                .findPreference("key_videocodec_h264_hw_encoder");
        mCBP_h264hw_encoder.setSummary(mPS_main.getSharedPreferences().getBoolean(
                "key_videocodec_h264_hw_encoder", false) ? "ON" : "OFF");

        mCBP_video_disablecamera = (CheckBoxPreference) mPS_main
                .findPreference("key_video_disablecamera");
        mCBP_video_disablecamera.setSummary(mPS_main.getSharedPreferences().getBoolean(
                "key_video_disablecamera", false) ? "ON" : "OFF");

        // Holds both codec lists and is appended to the nested screen before either list is added
        // to it.
        final PreferenceCategory category = new PreferenceCategory(this.getActivity());
        category.setTitle("Hardware Codecs");
        ps.addPreference(category);

        /* H264 hardware encoder settings; color formats are MediaCodec color format values */
        mLP_h264e = new ListPreference(this.getActivity());
        mLP_h264e.setTitle("H264 Hardware Encoders");
        mLP_h264e.setDialogTitle("H264 Hardware Encoders");
        // The first encoder in the list supplies the default value, labeled the same way as the
        // entries so that it equals one of the entry values.
        final ArrayList<AmsipMediaCodecInfo> list = AmsipMediaCodecFinder.AvcEncoders;
        if (list != null && list.size() > 0) {
            AmsipMediaCodecInfo codecInfo = list.get(0);
            int colorFormat = codecInfo.mColorFormat;
            String colorName = "?";
            // Turns the codec's color format into a short label; a format not listed keeps "?".
            // For example a codec named enc1 reporting COLOR_FormatYUV420SemiPlanar gives the
            // default value "enc1(NV12)".
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    colorName = "YUV";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    colorName = "YUVPP";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    colorName = "NV12";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    colorName = "YUVPPS";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    colorName = "TIYUVPSP";
                    break;
                case 2130706433:
                    colorName = "TIYUVPSPI";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                    colorName = "QYUVSP";
                    break;
            }
            // A default value is written only when the key holds no value yet, so an earlier
            // choice is kept.
            mLP_h264e.setDefaultValue(codecInfo.getName() + "(" + colorName + ")");
            final int nbCodecs = list.size();
            final CharSequence[] entries = new CharSequence[nbCodecs];
            final CharSequence[] entryValues = new CharSequence[nbCodecs];
            int i;
            AmsipLog.i("FragmentSettings", "codecCount = " + nbCodecs);
            // Builds the label for every encoder, index 0 included, so entries[i] and
            // entryValues[i] line up one to one; the default case resets colorName to "?" so a
            // label from the previous codec is never carried over.
            for (i = 0; i < nbCodecs; i++) {
                codecInfo = AmsipMediaCodecFinder.AvcEncoders.get(i);
                colorFormat = codecInfo.mColorFormat;
                switch (colorFormat) {
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                        colorName = "YUV";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                        colorName = "YUVPP";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                        colorName = "NV12";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                        colorName = "YUVPPS";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                        colorName = "TIYUVPSP";
                        break;
                    case 2130706433:
                        colorName = "TIYUVPSPI";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                        colorName = "QYUVSP";
                        break;
                    default:
                        colorName = "?";
                        break;
                }
                // Entries and values hold identical text, so the stored preference is the shown
                // label, which the summary code later displays as it is.
                entries[i] = codecInfo.getName() + "(" + colorName + ")";
                entryValues[i] = codecInfo.getName() + "(" + colorName + ")";
            }
            mLP_h264e.setEntries(entries);
            mLP_h264e.setEntryValues(entryValues);
        } else {
            /* no hardware encoders found */
            final CharSequence[] entries = new CharSequence[1];
            final CharSequence[] entryValues = new CharSequence[1];
            // With no encoder list, or an empty one, the only choice is "default", the same text
            // used as the fallback when the stored name is read.
            entries[0] = "default";
            entryValues[0] = "default";
            mLP_h264e.setEntries(entries);
            mLP_h264e.setEntryValues(entryValues);
        }
        // Selections are stored under this key, which the summary code below and the change
        // listener read back.
        mLP_h264e.setKey("key_h264_hardware_encoder_name");
        category.addPreference(mLP_h264e);

        /* H264 hardware decoder settings */
        mLP_h264d = new ListPreference(this.getActivity());
        mLP_h264d.setTitle("H264 Hardware Decoders");
        mLP_h264d.setDialogTitle("H264 Hardware Decoders");
        // Decoders follow the encoder steps: the first decoder as default, one labeled entry per
        // decoder, or a lone "default" entry when none are listed.
        final ArrayList<AmsipMediaCodecInfo> list_decoders = AmsipMediaCodecFinder.AvcDecoders;

        if (list_decoders != null && list_decoders.size() > 0) {
            AmsipMediaCodecInfo codecInfo = list_decoders.get(0);
            int colorFormat = codecInfo.mColorFormat;
            String colorName = "?";
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    colorName = "YUV";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    colorName = "YUVPP";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    colorName = "NV12";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    colorName = "YUVPPS";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    colorName = "TIYUVPSP";
                    break;
                case 2130706433:
                    colorName = "TIYUVPSPI";
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                    colorName = "QYUVSP";
                    break;
            }
            mLP_h264d.setDefaultValue(codecInfo.getName() + "(" + colorName + ")");
            final int nbCodecs = list_decoders.size();
            final CharSequence[] entries = new CharSequence[nbCodecs];
            final CharSequence[] entryValues = new CharSequence[nbCodecs];
            int i;
            // As for encoders, the default case keeps a decoder from inheriting the previous
            // decoder's color label.
            for (i = 0; i < nbCodecs; i++) {
                codecInfo = AmsipMediaCodecFinder.AvcDecoders.get(i);
                colorFormat = codecInfo.mColorFormat;
                switch (colorFormat) {
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                        colorName = "YUV";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                        colorName = "YUVPP";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                        colorName = "NV12";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                        colorName = "YUVPPS";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                        colorName = "TIYUVPSP";
                        break;
                    case 2130706433:
                        colorName = "TIYUVPSPI";
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                        colorName = "QYUVSP";
                        break;
                    default:
                        colorName = "?";
                        break;
                }
                entries[i] = codecInfo.getName() + "(" + colorName + ")";
                entryValues[i] = codecInfo.getName() + "(" + colorName + ")";
            }
            mLP_h264d.setEntries(entries);
            mLP_h264d.setEntryValues(entryValues);
        } else {
            /* no hardware decoders found */
            final CharSequence[] entries = new CharSequence[1];
            final CharSequence[] entryValues = new CharSequence[1];
            entries[0] = "default";
            entryValues[0] = "default";
            mLP_h264d.setEntries(entries);
            mLP_h264d.setEntryValues(entryValues);
        }
        mLP_h264d.setKey("key_h264_hardware_decoder_name");
        // Each list starts enabled only if its hardware check box is stored as on; an absent key
        // counts as off.
        mLP_h264e.setEnabled(mPS_main.getSharedPreferences().getBoolean(
                "key_videocodec_h264_hw_encoder", false));
        mLP_h264d.setEnabled(mPS_main.getSharedPreferences().getBoolean(
                "key_videocodec_h264_hw_decoder", false));
        category.addPreference(mLP_h264d);

        // The summary shows the stored name, or "default" when none has been chosen, for example
        // "enc1(NV12)" once that entry is picked.
        final String codec1_value = mPS_main.getSharedPreferences().getString(
                "key_h264_hardware_encoder_name", "default");
        mLP_h264e.setSummary(codec1_value);

        final String codec2_value = mPS_main.getSharedPreferences().getString(
                "key_h264_hardware_decoder_name", "default");
        mLP_h264d.setSummary(codec2_value);
    }

    // On pause unregister the OnSharedPreferenceChangeListener
    @Override
    public void onPause() {
        super.onPause();
        // Once stopped here, changes made while paused neither refresh the lists nor reach the
        // activity.
        mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    // On resume register the OnSharedPreferenceChangeListener
    @Override
    public void onResume() {
        super.onResume();
        mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        // The cast assumes the host is ActivitySettings; any other activity raises
        // ClassCastException on the first change.
        ActivitySettings activity = (ActivitySettings) this.getActivity();

        // The hardware switches and codec name changes pass 1 to optimizePreferenceReset, and the
        // camera switch passes 3.
        switch (key) {
            case "key_videocodec_h264_hw_encoder":
                activity.optimizePreferenceReset(1);
                mCBP_h264hw_encoder.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                // Turning the check box off greys out the encoder list without touching its stored
                // name, so the earlier choice is still there when switched back on.
                mLP_h264e.setEnabled(sharedPreferences.getBoolean(key, false));
                break;
            case "key_videocodec_h264_hw_decoder":
                activity.optimizePreferenceReset(1);
                mCBP_h264hw_decoder.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                mLP_h264d.setEnabled(sharedPreferences.getBoolean(key, false));
                break;
            case "key_video_disablecamera":
                activity.optimizePreferenceReset(3);
                mCBP_video_disablecamera.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                break;
            case "key_h264_hardware_encoder_name": {
                activity.optimizePreferenceReset(1);
                // Reads the newly stored label; the "default" fallback covers a key that has been
                // removed.
                final String codec1_value = sharedPreferences.getString(
                        "key_h264_hardware_encoder_name", "default");
                mLP_h264e.setSummary(codec1_value);
            }
            break;

            case "key_h264_hardware_decoder_name": {
                activity.optimizePreferenceReset(1);
                final String codec2_value = sharedPreferences.getString(
                        "key_h264_hardware_decoder_name", "default");
                mLP_h264d.setSummary(codec2_value);
            }
            break;
            default:
                break;
        }
    }

}
