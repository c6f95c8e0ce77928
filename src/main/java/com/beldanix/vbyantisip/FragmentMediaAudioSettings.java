/*
 * Shows the audio media preferences from an XML resource and keeps each entry's summary text in
 * step with its stored value. onCreate looks up every preference once and hides the g729 codec
 * checkbox when the running service's codec call returns -6. It then enables either the three
 * processing checkboxes or the echo limiter screen, depending on key_apm_alternative, and fills in
 * the initial summaries. While the fragment is resumed it listens to the shared preferences. Each
 * recognised key change asks the host ActivitySettings to run optimizePreferenceReset and then
 * refreshes that one summary.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;

public class FragmentMediaAudioSettings extends PreferenceFragment implements
  SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * These handles are filled in onCreate by key lookup and stay null before it. If a key is absent
   * from pref_media_audio, findPreference returns null and the later setSummary calls throw.
   */
  private CheckBoxPreference mCBP_agc;
  private CheckBoxPreference mCBP_ns;
  private CheckBoxPreference mCBP_hpf;
  private CheckBoxPreference mCBP_echocancellation;
  private CheckBoxPreference mCBP_el;
  /**
   * Nested echo limiter screen, enabled exactly when the three checkboxes above are disabled.
   */
  private PreferenceScreen mPS_el;
  private PreferenceScreen mPS_main;

  /**
   * Text entries whose summaries show the stored string; every value is read with getString.
   */
  private EditTextPreference mETP_outputgain_speakeroff;
  private EditTextPreference mETP_inputgain_speakeroff;
  private EditTextPreference mETP_outputgain_speakeron;
  private EditTextPreference mETP_inputgain_speakeron;
  private EditTextPreference mETP_threshold;
  private EditTextPreference mETP_speed;
  private EditTextPreference mETP_force;
  private EditTextPreference mETP_sustain;
  private EditTextPreference mETP_audiodscp;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the settings from an XML resource
    addPreferencesFromResource(R.xml.pref_media_audio);

    // Every later lookup and every SharedPreferences read in this class goes through mPS_main, so
    // it must be set before either summary helper runs.
    mPS_main = this.getPreferenceScreen();
    mCBP_agc = (CheckBoxPreference) mPS_main.findPreference("key_agc");
    mCBP_ns = (CheckBoxPreference) mPS_main.findPreference("key_noisesuppression");
    mCBP_hpf = (CheckBoxPreference) mPS_main.findPreference("key_highpassfilter");
    mCBP_echocancellation = (CheckBoxPreference) mPS_main.findPreference("key_echocancellation");
    mCBP_el = (CheckBoxPreference) mPS_main.findPreference("key_echo_limiter");
    mPS_el = (PreferenceScreen) mPS_main.findPreference("key_ps_echo_limiter");

    mETP_outputgain_speakeroff = (EditTextPreference) mPS_main.findPreference("key_outputgain_speakeroff");
    mETP_inputgain_speakeroff = (EditTextPreference) mPS_main.findPreference("key_inputgain_speakeroff");
    mETP_outputgain_speakeron = (EditTextPreference) mPS_main.findPreference("key_outputgain_speakeron");
    mETP_inputgain_speakeron = (EditTextPreference) mPS_main.findPreference("key_inputgain_speakeron");
    mETP_threshold = (EditTextPreference) mPS_main.findPreference("key_threshold");
    mETP_speed = (EditTextPreference) mPS_main.findPreference("key_speed");
    mETP_force = (EditTextPreference) mPS_main.findPreference("key_force");
    mETP_sustain = (EditTextPreference) mPS_main.findPreference("key_sustain");
    mETP_audiodscp = (EditTextPreference) mPS_main.findPreference("key_dscp_audio");

    // check g729 is supported. If not, remove preference.
    final AmsipServiceBase s = AmsipServiceBase.getService();
    if (s != null) {
      final AmsipTask at = s.getAmsipTask();
      // A return value of -6 leads to removing the g729 checkbox. Any other value is followed by a
      // second call with flag 0 and an empty name.
      final int code = at.amcodecinfomodify(9, 1, "g729/8000", 0, 0, 0);
      if (code == -6) {
        final PreferenceScreen audiocodecscreen = (PreferenceScreen) mPS_main
          .findPreference("key_audio_codec_screen");
        if (audiocodecscreen != null) {
          final CheckBoxPreference g729 = (CheckBoxPreference) mPS_main
            .findPreference("key_audiocodec_g729");
          if (g729 != null) {
            // Removal happens only if both the codec screen and the checkbox are found, so a
            // missing key is skipped rather than throwing.
            audiocodecscreen.removePreference(g729);
          }
        }
      } else {
        at.amcodecinfomodify(9, 0, "", 0, 0, 0);
      }
    }
    final SharedPreferences settings = mPS_main.getSharedPreferences();
    // The stored value, "0" when unset, is compared case-insensitively with "0". A value of "0"
    // enables AGC, noise suppression and high-pass and disables the echo limiter screen; any other
    // value, such as "1", does the reverse. This runs only at creation, since
    // onSharedPreferenceChanged has no case for key_apm_alternative.
    if (settings.getString("key_apm_alternative", "0").compareToIgnoreCase("0") == 0) {
      mCBP_agc.setEnabled(true);
      mCBP_ns.setEnabled(true);
      mCBP_hpf.setEnabled(true);
      mPS_el.setEnabled(false);
    } else {
      mCBP_agc.setEnabled(false);
      mCBP_ns.setEnabled(false);
      mCBP_hpf.setEnabled(false);
      mPS_el.setEnabled(true);
    }

    mCBP_agc.setSummary(settings.getBoolean("key_agc", false) ? "ON" : "OFF");
    mCBP_ns.setSummary(settings.getBoolean("key_noisesuppression", false) ? "ON" : "OFF");
    mCBP_hpf.setSummary(settings.getBoolean("key_highpassfilter", false) ? "ON" : "OFF");
    mCBP_echocancellation.setSummary(settings.getBoolean("key_echocancellation", false) ? "ON"
      : "OFF");

    // The checkbox and its enclosing screen show the same ON/OFF summary, both read from
    // key_echo_limiter.
    mCBP_el.setSummary(settings.getBoolean("key_echo_limiter", false) ? "ON" : "OFF");
    mPS_el.setSummary(settings.getBoolean("key_echo_limiter", false) ? "ON" : "OFF");

    // These defaults match the ones used in onSharedPreferenceChanged, so an unset key shows the
    // same summary before and after a change.
    displayFloatSummary("key_outputgain_speakeroff", mETP_outputgain_speakeroff, "1.0");
    displayFloatSummary("key_inputgain_speakeroff", mETP_inputgain_speakeroff, "1.0");
    displayFloatSummary("key_outputgain_speakeron", mETP_outputgain_speakeron, "1.0");
    displayFloatSummary("key_inputgain_speakeron", mETP_inputgain_speakeron, "1.0");
    displayFloatSummary("key_threshold", mETP_threshold, "0.02");
    displayFloatSummary("key_speed", mETP_speed, "0.02");
    displayFloatSummary("key_force", mETP_force, "50.0");
    displayIntegerSummary("key_sustain", mETP_sustain, "300");
    displayIntegerSummary("key_dscp_audio", mETP_audiodscp, "56");
  }

  /**
   * Shows the stored string as the summary, or defaultVal when the key is unset. For example, an
   * unset key_force shows "50.0"; the text is not parsed as a number.
   */
  private void displayFloatSummary(final String settingName, final EditTextPreference editPreference,
    final String defaultVal) {
    // if no value: display nothing
    final SharedPreferences settings = mPS_main.getSharedPreferences();

    final String v = settings.getString(settingName, defaultVal);
    if (v == null) {
      editPreference.setSummary(null);
    } else {
      try {
        editPreference.setSummary(v);
      } catch (final Exception e) {
        editPreference.setSummary(defaultVal);
      }
    }
  }

  /**
   * Same steps as displayFloatSummary; used for the sustain and DSCP entries.
   */
  private void displayIntegerSummary(final String settingName, final EditTextPreference editPreference,
    final String defaultVal) {
    // if no value: display nothing
    final SharedPreferences settings = mPS_main.getSharedPreferences();

    final String v = settings.getString(settingName, defaultVal);
    if (v == null) {
      editPreference.setSummary(null);
    } else {
      try {
        editPreference.setSummary(v);
      } catch (final Exception e) {
        editPreference.setSummary(defaultVal);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Listening is limited to the resumed period, so a change made while paused does not update
    // the summaries here.
    mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registration comes after onCreate has set the initial summaries, so the callbacks only keep
    // them current.
    mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
    // The host activity must be ActivitySettings, or this cast throws ClassCastException on any
    // key change.
    ActivitySettings activity = (ActivitySettings) this.getActivity();
    // Keys with no case, such as key_apm_alternative or the codec checkboxes, are ignored.
    switch (key) {
      case "key_agc":
        // Every processing, gain and echo limiter key passes 4 to optimizePreferenceReset before
        // its summary is refreshed; only key_dscp_audio passes 2.
        activity.optimizePreferenceReset(4);
        mCBP_agc.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_noisesuppression":
        activity.optimizePreferenceReset(4);
        mCBP_ns.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_highpassfilter":
        activity.optimizePreferenceReset(4);
        mCBP_hpf.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_echocancellation":
        activity.optimizePreferenceReset(4);
        mCBP_echocancellation.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_echo_limiter":
        activity.optimizePreferenceReset(4);
        mCBP_el.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        // Both the checkbox and the echo limiter screen are refreshed so that the screen's summary
        // tracks the checkbox.
        mPS_el.setSummary(mPS_main.getSharedPreferences().getBoolean("key_echo_limiter", false) ? "ON"
          : "OFF");
        break;

      case "key_outputgain_speakeroff":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_outputgain_speakeroff", mETP_outputgain_speakeroff, "1.0");
        break;
      case "key_inputgain_speakeroff":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_inputgain_speakeroff", mETP_inputgain_speakeroff, "1.0");
        break;
      case "key_outputgain_speakeron":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_outputgain_speakeron", mETP_outputgain_speakeron, "1.0");
        break;
      case "key_inputgain_speakeron":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_inputgain_speakeron", mETP_inputgain_speakeron, "1.0");
        break;
      case "key_threshold":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_threshold", mETP_threshold, "0.02");
        break;
      case "key_speed":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_speed", mETP_speed, "0.02");
        break;
      case "key_force":
        activity.optimizePreferenceReset(4);
        displayFloatSummary("key_force", mETP_force, "50.0");
        break;
      case "key_sustain":
        activity.optimizePreferenceReset(4);
        displayIntegerSummary("key_sustain", mETP_sustain, "300");
        break;
      case "key_dscp_audio":
        activity.optimizePreferenceReset(2);
        displayIntegerSummary("key_dscp_audio", mETP_audiodscp, "56");
        break;
    }
  }
}
