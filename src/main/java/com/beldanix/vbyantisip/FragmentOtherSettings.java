/*
 * Shows ON/OFF summaries for the autostart checkbox and three ENUM checkboxes, and refreshes them
 * on change while the fragment is resumed. Each ENUM change also asks the host ActivitySettings to
 * run optimizePreferenceReset with 2, whereas an autostart change only updates its summary.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class FragmentOtherSettings extends PreferenceFragment implements
  SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Set by key lookup in onCreate. Each key must exist in pref_other_settings as a checkbox, or
   * the cast or the later setSummary call fails.
   */
  private CheckBoxPreference mCBP_enum_e164arpa;
  private CheckBoxPreference mCBP_enum_bypass_provider;
  private CheckBoxPreference mCBP_enum_enumererorg;
  private CheckBoxPreference mCBP_autostart;
  private PreferenceScreen mPS_main;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the settings from an XML resource
    addPreferencesFromResource(R.xml.pref_other_settings);

    mPS_main = this.getPreferenceScreen();
    mCBP_autostart = (CheckBoxPreference) mPS_main.findPreference("key_autostart");
    mCBP_enum_e164arpa = (CheckBoxPreference) mPS_main.findPreference("key_enum_e164arpa");
    mCBP_enum_enumererorg = (CheckBoxPreference) mPS_main.findPreference("key_enum_enumererorg");
    mCBP_enum_bypass_provider = (CheckBoxPreference) mPS_main.findPreference("key_enum_bypass_provider");

    // An unset key reads as false and shows OFF.
    mCBP_autostart.setSummary(mPS_main.getSharedPreferences().getBoolean("key_autostart", false) ? "ON"
      : "OFF");
    mCBP_enum_e164arpa.setSummary(mPS_main.getSharedPreferences().getBoolean("key_enum_e164arpa", false) ? "ON"
      : "OFF");
    mCBP_enum_enumererorg.setSummary(mPS_main.getSharedPreferences().getBoolean("key_enum_enumererorg",
      false) ? "ON" : "OFF");
    mCBP_enum_bypass_provider.setSummary(mPS_main.getSharedPreferences().getBoolean(
      "key_enum_bypass_provider", false) ? "ON" : "OFF");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering here pairs with onResume, so summaries are refreshed only by changes made
    // while resumed; onCreate supplies the starting values.
    mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered after onCreate has filled in the summaries.
    mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
    // The host activity must be ActivitySettings, or this cast throws. The cast runs even for
    // autostart, which does not use activity.
    ActivitySettings activity = (ActivitySettings) this.getActivity();
    // Any other key falls through with no effect.
    switch (key) {
      case "key_autostart":
        mCBP_autostart.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_enum_e164arpa":
        activity.optimizePreferenceReset(2);
        mCBP_enum_e164arpa.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_enum_enumererorg":
        activity.optimizePreferenceReset(2);
        mCBP_enum_enumererorg.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
      case "key_enum_bypass_provider":
        activity.optimizePreferenceReset(2);
        mCBP_enum_bypass_provider.setSummary(sp.getBoolean(key, false) ? "ON" : "OFF");
        break;
    }
  }
}
