/*
 * Shows the advanced preferences, a debug level and four phone number replacement strings, with
 * summaries that track the stored values. onCreate sets the initial summaries. While the fragment
 * is resumed, the change listener refreshes the changed summary and asks the host ActivitySettings
 * to run optimizePreferenceReset. For the debug level it also pushes the new level into AmsipLog.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.beldanix.amsip.AmsipLog;

public class FragmentOtherAdvancedSettings extends PreferenceFragment implements
  SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Entries are set by key lookup in onCreate. A key missing from the XML leaves a null field, and
   * the setSummary calls then throw.
   */
  private EditTextPreference mETP_debug_level;
  private EditTextPreference mETP_phonenumber_replace_plus;
  private EditTextPreference mETP_phonenumber_replace_00;
  private EditTextPreference mETP_phonenumber_replace_0;
  private EditTextPreference mETP_phonenumber_replace_other;

  private PreferenceScreen mPS_main;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the settings from an XML resource
    addPreferencesFromResource(R.xml.pref_other_advanced_settings);

    mPS_main = this.getPreferenceScreen();
    mETP_debug_level = (EditTextPreference) mPS_main.findPreference("key_debug_level");
    mETP_phonenumber_replace_plus = (EditTextPreference) mPS_main
      .findPreference("key_phonenumber_replace_plus");
    mETP_phonenumber_replace_00 = (EditTextPreference) mPS_main
      .findPreference("key_phonenumber_replace_00");
    mETP_phonenumber_replace_0 = (EditTextPreference) mPS_main
      .findPreference("key_phonenumber_replace_0");
    mETP_phonenumber_replace_other = (EditTextPreference) mPS_main
      .findPreference("key_phonenumber_replace_other");

    displayIntegerSummary("key_debug_level", mETP_debug_level, "3");
    // The phone number defaults are "+", "00", "0" and an empty string; onSharedPreferenceChanged
    // uses the same defaults.
    mETP_phonenumber_replace_plus.setSummary(mPS_main.getSharedPreferences().getString(
      "key_phonenumber_replace_plus", "+"));
    mETP_phonenumber_replace_00.setSummary(mPS_main.getSharedPreferences().getString(
      "key_phonenumber_replace_00", "00"));
    mETP_phonenumber_replace_0.setSummary(mPS_main.getSharedPreferences().getString(
      "key_phonenumber_replace_0", "0"));
    mETP_phonenumber_replace_other.setSummary(mPS_main.getSharedPreferences().getString(
      "key_phonenumber_replace_other", ""));

  }

  /**
   * Unlike the helper in the media fragments, an empty stored string also shows defaultVal. For
   * key_debug_level, both "" and an unset key show "3".
   */
  private void displayIntegerSummary(final String settingName, final EditTextPreference editPreference,
    final String defaultVal) {
    // if no value: display the default value
    final SharedPreferences settings = mPS_main.getSharedPreferences();

    final String v = settings.getString(settingName, defaultVal);
    if (v == null || v.isEmpty()) {
      editPreference.setSummary(defaultVal);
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
    // Listening is limited to the resumed period, so AmsipLog is updated only for changes made
    // while this screen is resumed.
    mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
    // The host must be ActivitySettings, or this cast throws.
    ActivitySettings activity = (ActivitySettings) this.getActivity();
    switch (key) {
      case "key_debug_level":
        // The debug level passes 1 to optimizePreferenceReset; the replacement keys pass 3.
        activity.optimizePreferenceReset(1);
        displayIntegerSummary("key_debug_level", mETP_debug_level, "3");
        try {
          Log.i("OtherAdvancedSettings", "set log level" + mETP_debug_level.getText());
          // The level comes from the preference's text, not from sp. Text that is not an integer,
          // such as "abc" or "", makes parseInt throw, and the level is set to 3 instead.
          AmsipLog.setKey_debug_level(Integer.parseInt(mETP_debug_level.getText()));
        } catch (final Exception e) {
          AmsipLog.setKey_debug_level(3);
        }
        break;
      case "key_phonenumber_replace_plus":
        activity.optimizePreferenceReset(3);
        mETP_phonenumber_replace_plus.setSummary(sp.getString(key, "+"));
        break;

      case "key_phonenumber_replace_00":
        activity.optimizePreferenceReset(3);
        mETP_phonenumber_replace_00.setSummary(sp.getString(key, "00"));
        break;

      case "key_phonenumber_replace_0":
        activity.optimizePreferenceReset(3);
        mETP_phonenumber_replace_0.setSummary(sp.getString(key, "0"));
        break;

      case "key_phonenumber_replace_other":
        activity.optimizePreferenceReset(3);
        mETP_phonenumber_replace_other.setSummary(sp.getString(key, ""));
        break;
    }
  }
}
