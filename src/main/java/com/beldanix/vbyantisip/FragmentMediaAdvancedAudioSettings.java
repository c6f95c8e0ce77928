/*
 * Shows the advanced audio settings screen loaded from an XML resource and keeps each preference's
 * summary text in step with its stored value. onCreate finds the six preferences by key and writes
 * their first summaries from SharedPreferences. While the fragment is resumed it listens for
 * changes; for each known key it rewrites the matching summary and calls optimizePreferenceReset
 * on the hosting ActivitySettings with a number chosen by the key. Listening starts in onResume
 * and stops in onPause, so changes made while paused reach neither the summaries nor the activity.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class FragmentMediaAdvancedAudioSettings extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Root of the loaded preferences, set in onCreate; every lookup and SharedPreferences read in
     * this class goes through it, so onResume and the listener rely on onCreate having run.
     */
    private PreferenceScreen mPS_main;

    private ListPreference mLP_audiomodule;
    private CheckBoxPreference mCBP_haveearpiecemode;
    private CheckBoxPreference mCBP_apm_in_earpiecemode;
    private CheckBoxPreference mCBP_audio_fastoutputsetup;
    private CheckBoxPreference mCBP_audio_fastinputsetup;
    private ListPreference mLP_samplerate;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_media_advanced_audio);
        mPS_main = this.getPreferenceScreen();
        mLP_audiomodule = (ListPreference) mPS_main
                .findPreference("key_apm_alternative");
        mCBP_haveearpiecemode = (CheckBoxPreference) mPS_main
                .findPreference("key_haveearpiecemode");
        mCBP_apm_in_earpiecemode = (CheckBoxPreference) mPS_main
                .findPreference("key_apm_in_earpiecemode");
        mCBP_audio_fastoutputsetup = (CheckBoxPreference) mPS_main
                .findPreference("key_audio_fastoutputsetup");
        mCBP_audio_fastinputsetup = (CheckBoxPreference) mPS_main
                .findPreference("key_audio_fastinputsetup");
        mLP_samplerate = (ListPreference) mPS_main.findPreference("key_samplerate");

        /* set summary for toggle options */
        final SharedPreferences sharedPref = mPS_main.getSharedPreferences();
        // A stored "0", compared ignoring case, is shown as webrtc and any other value, for
        // example "1", as speex; an unset key falls back to "0" and so shows webrtc.
        if (sharedPref.getString("key_apm_alternative", "0").compareToIgnoreCase("0") == 0) {
            mLP_audiomodule.setSummary("webrtc audio processing");
        } else {
            mLP_audiomodule.setSummary("speex audio processing");
        }
        mCBP_haveearpiecemode.setSummary(sharedPref.getBoolean("key_haveearpiecemode",
                false) ? "ON" : "OFF");
        mCBP_apm_in_earpiecemode.setSummary(sharedPref.getBoolean("key_apm_in_earpiecemode",
                true) ? "ON" : "OFF");
        mCBP_audio_fastoutputsetup
                .setSummary(sharedPref.getBoolean("key_audio_fastoutputsetup", false) ? "ON"
                        : "OFF");
        mCBP_audio_fastinputsetup
                .setSummary(sharedPref.getBoolean("key_audio_fastinputsetup", false) ? "ON"
                        : "OFF");
        final String samplerate = sharedPref.getString("key_samplerate", "16000");
        // An empty stored string would leave a blank summary, so "16000" is shown instead; a
        // stored "8000" is shown as it is.
        if (!samplerate.isEmpty()) {
            mLP_samplerate.setSummary(samplerate);
        } else {
            mLP_samplerate.setSummary("16000");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        // The cast assumes this fragment is hosted by ActivitySettings; any other host throws
        // ClassCastException on the first change.
        ActivitySettings activity = (ActivitySettings) this.getActivity();

        switch (key) {
            // A sample rate change passes 1 to optimizePreferenceReset, the audio module and
            // earpiece keys pass 4 and the fast setup keys pass 3; each case then refreshes only
            // its own summary.
            case "key_samplerate": {
                activity.optimizePreferenceReset(1);
                final String samplerate = mPS_main.getSharedPreferences().getString("key_samplerate", "16000");
                if (!samplerate.isEmpty()) {
                    mLP_samplerate.setSummary(samplerate);
                } else {
                    mLP_samplerate.setSummary("16000");
                }
            }
            break;

            case "key_apm_alternative":
                activity.optimizePreferenceReset(4);

                if (mPS_main.getSharedPreferences().getString("key_apm_alternative", "0")
                        .compareToIgnoreCase("0") == 0) {

                    mLP_audiomodule.setSummary("webrtc audio processing");
                } else {
                    mLP_audiomodule.setSummary("speex audio processing");
                }
                break;
            case "key_apm_in_earpiecemode":
                activity.optimizePreferenceReset(4);
                // Reads the new value from the preferences handed to the listener, with false as
                // the fallback when the key is absent.
                mCBP_apm_in_earpiecemode.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                break;
            case "key_audio_fastoutputsetup":
                activity.optimizePreferenceReset(3);
                mCBP_audio_fastoutputsetup.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                break;
            case "key_audio_fastinputsetup":
                activity.optimizePreferenceReset(3);
                mCBP_audio_fastinputsetup.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                break;
            case "key_haveearpiecemode":
                activity.optimizePreferenceReset(4);
                mCBP_haveearpiecemode.setSummary(sharedPreferences.getBoolean(key, false) ? "ON"
                        : "OFF");
                break;
            default:
                break;
        }
    }

}
