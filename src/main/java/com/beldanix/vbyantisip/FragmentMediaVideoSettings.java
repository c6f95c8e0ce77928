/*
 * Shows the video media preferences from an XML resource and keeps each entry's summary in step
 * with its stored string or boolean. onCreate looks up the entries, sets the initial summaries and
 * rewrites legacy video size values. A listener, registered in onResume and removed in onPause,
 * refreshes the changed entry and asks the host ActivitySettings to run optimizePreferenceReset.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.beldanix.amsip.AmsipLog;

public class FragmentMediaVideoSettings extends PreferenceFragment implements
  SharedPreferences.OnSharedPreferenceChangeListener {

  private PreferenceScreen mPS_main;

  /**
   * The first four fields hold ListPreference entries and the last an EditTextPreference; all are
   * set by key lookup in onCreate.
   */
  private ListPreference mETP_camerafps;
  private ListPreference mETP_videosize;
  private ListPreference mETP_videouploadrate;
  private ListPreference mETP_videodownloadrate;
  private CheckBoxPreference mCBP_video_enableinoutgoingcalls;
  private EditTextPreference mETP_videodscp;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the settings from an XML resource
    addPreferencesFromResource(R.xml.pref_media_video);

    mPS_main = this.getPreferenceScreen();
    mETP_camerafps = (ListPreference) mPS_main.findPreference("key_video_fps");
    mETP_videosize = (ListPreference) mPS_main.findPreference("key_video_size");
    mETP_videouploadrate = (ListPreference) mPS_main.findPreference("key_videouploadrate");
    mETP_videodownloadrate = (ListPreference) mPS_main.findPreference("key_videodownloadrate");
    mCBP_video_enableinoutgoingcalls = (CheckBoxPreference) mPS_main
      .findPreference("key_video_enableinoutgoingcalls");
    mETP_videodscp = (EditTextPreference) mPS_main.findPreference("key_dscp_video");

    mCBP_video_enableinoutgoingcalls.setSummary(mPS_main.getSharedPreferences().getBoolean(
      "key_video_enableinoutgoingcalls", false) ? "ON" : "OFF");
    String v = mPS_main.getSharedPreferences().getString("key_video_fps", "15");
    mETP_camerafps.setSummary(v);
    v = mPS_main.getSharedPreferences().getString("key_video_size", "default");
    // Stored sizes "0" and "1" are treated as an older format: a warning is logged and both
    // summary and value become "default". setValue persists the value, but the listener is
    // registered only in onResume, so this rewrite triggers no onSharedPreferenceChanged call.
    if (v.compareToIgnoreCase("0") == 0) {
      AmsipLog.w("AmsipService", "old config found");
      mETP_videosize.setSummary("default");
      mETP_videosize.setValue("default");
    } else if (v.compareToIgnoreCase("1") == 0) {
      AmsipLog.w("AmsipService", "old config found");
      mETP_videosize.setSummary("default");
      mETP_videosize.setValue("default");
    } else {
      // Any other stored value, including the "default" fallback for an unset key, is shown as is.
      mETP_videosize.setSummary(v);
    }
    v = mPS_main.getSharedPreferences().getString("key_videouploadrate", "128");
    mETP_videouploadrate.setSummary(v);
    v = mPS_main.getSharedPreferences().getString("key_videodownloadrate", "128");
    mETP_videodownloadrate.setSummary(v);

    displayIntegerSummary("key_dscp_video", mETP_videodscp, "40");
  }

  /**
   * Shows the stored string, or defaultVal when the key is unset; for key_dscp_video an unset key
   * shows "40".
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
    mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Callbacks arrive only while the fragment is resumed; onCreate has already set the starting
    // summaries.
    mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
    // The host must be ActivitySettings. The fps, size and enable-in-calls keys pass 3 to
    // optimizePreferenceReset, while the rate and DSCP keys pass 2.
    ActivitySettings activity = (ActivitySettings) this.getActivity();
    String v;
    switch (key) {
      case "key_video_fps":
        activity.optimizePreferenceReset(3);
        v = sp.getString(key, "default");
        mETP_camerafps.setSummary(v);
        break;
      case "key_video_size":
        activity.optimizePreferenceReset(3);
        v = sp.getString(key, "default");
        mETP_videosize.setSummary(v);
        break;
      case "key_videouploadrate":
        activity.optimizePreferenceReset(2);
        v = sp.getString(key, "128");
        mETP_videouploadrate.setSummary(v);
        break;
      case "key_videodownloadrate":
        activity.optimizePreferenceReset(2);
        v = sp.getString(key, "128");
        mETP_videodownloadrate.setSummary(v);
        break;
      case "key_dscp_video":
        activity.optimizePreferenceReset(2);
        displayIntegerSummary("key_dscp_video", mETP_videodscp, "40");
        break;
      case "key_video_enableinoutgoingcalls":
        activity.optimizePreferenceReset(3);
        mCBP_video_enableinoutgoingcalls.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;

    }
  }
}
