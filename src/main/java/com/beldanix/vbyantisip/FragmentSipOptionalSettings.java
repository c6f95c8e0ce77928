/*
 * Shows the optional SIP settings screen from the pref_sip_optional resource and keeps each
 * entry's summary line in step with the value stored in the screen's SharedPreferences. onCreate
 * looks up every preference by key and fills in all summaries once. After that,
 * onSharedPreferenceChanged repeats the same per-key formatting whenever a value changes, and
 * reports the change to the hosting ActivitySettings through optimizePreferenceReset with a number
 * that depends on the key. The listener exists only between onResume and onPause. The display
 * defaults are written out in both paths, so changing a default for one key means changing it in
 * both places.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class FragmentSipOptionalSettings extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Root screen from the inflated resource. Its SharedPreferences is the store every summary
     * reads, and it is where onResume and onPause add and remove the listener.
     */
    private PreferenceScreen mPS_main = null;
    private EditTextPreference mETP_ringerduration = null;
    private EditTextPreference mETP_localsipport = null;
    private EditTextPreference mETP_rtpportrange = null;

    private EditTextPreference mETP_identity = null;
    private EditTextPreference mETP_outboundproxy = null;
    private CheckBoxPreference mCBP_automasquerade = null;
    private EditTextPreference mETP_stunserver = null;
    private EditTextPreference mETP_stunport = null;
    private EditTextPreference mETP_turnserver = null;
    private EditTextPreference mETP_turnport = null;
    private EditTextPreference mETP_turnlogin = null;
    private EditTextPreference mETP_turnpassword = null;

    private ListPreference mETP_transport = null;
    private EditTextPreference mETP_interval = null;
    private ListPreference mETP_encryption = null;
    private EditTextPreference mETP_dscpsip = null;
    private ListPreference mETP_dtmfmode = null;
    private CheckBoxPreference mCBP_ipv6 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_sip_optional);

        mPS_main = getPreferenceScreen();
        // Each cast assumes the XML declares this key with this exact preference class. A key of a
        // different type throws ClassCastException here, and a missing key leaves the field null
        // so its later setSummary call fails.
        mETP_ringerduration =
                (EditTextPreference) mPS_main.findPreference("key_ringer_duration");
        mETP_localsipport =
                (EditTextPreference) mPS_main.findPreference("key_local_sip_port");
        mETP_rtpportrange =
                (EditTextPreference) mPS_main.findPreference("key_rtp_port_range");
        mETP_identity = (EditTextPreference) mPS_main.findPreference("key_identity");
        mETP_outboundproxy =
                (EditTextPreference) mPS_main.findPreference("key_outboundproxy");
        mCBP_automasquerade =
                (CheckBoxPreference) mPS_main.findPreference("key_automaticmasquerading");
        mETP_stunserver = (EditTextPreference) mPS_main.findPreference("key_stunserver");
        mETP_stunport = (EditTextPreference) mPS_main.findPreference("key_stunport");
        mETP_turnserver = (EditTextPreference) mPS_main.findPreference("key_turnserver");
        mETP_turnport = (EditTextPreference) mPS_main.findPreference("key_turnport");
        mETP_turnlogin = (EditTextPreference) mPS_main.findPreference("key_turnlogin");
        mETP_turnpassword =
                (EditTextPreference) mPS_main.findPreference("key_turnpassword");

        mETP_transport = (ListPreference) mPS_main.findPreference("key_protocol");
        mETP_interval = (EditTextPreference) mPS_main.findPreference("key_interval");
        mETP_encryption = (ListPreference) mPS_main.findPreference("key_encryption");
        mETP_dscpsip = (EditTextPreference) mPS_main.findPreference("key_dscp_sip");
        mETP_dtmfmode = (ListPreference) mPS_main.findPreference("key_dtmfmode");
        mCBP_ipv6 = (CheckBoxPreference) mPS_main.findPreference("key_ipv6");

        // Ringer duration and local SIP port show their stored text, or the given default when the
        // key has never been saved.
        displayIntegerSummary("key_ringer_duration", mETP_ringerduration, "40");
        displayIntegerSummary("key_local_sip_port", mETP_localsipport, "0");

        // The RTP range spans 80 ports from the configured base port
        String value = mPS_main.getSharedPreferences()
                .getString("key_rtp_port_range", "40100");
        try {
            // Example: a stored "40100" gives "[40100:40180]". A non-numeric value such as "abc"
            // makes parseInt throw, and the catch shows the default range instead.
            int intval = Integer.parseInt(value);
            mETP_rtpportrange.setSummary("[" + intval + ":" + (intval + 80) + "]");
        } catch (Exception e) {
            mETP_rtpportrange.setSummary("[40100:40180]");
        }

        // Free-text entries fall back to "--" only when the key is absent. A stored empty string
        // shows an empty summary.
        mETP_identity
                .setSummary(mPS_main.getSharedPreferences().getString("key_identity", "--"));
        mETP_outboundproxy.setSummary(
                mPS_main.getSharedPreferences().getString("key_outboundproxy", "--"));
        // Boolean settings are shown as the words ON or OFF, with an absent key counting as OFF.
        mCBP_automasquerade.setSummary(
                mPS_main.getSharedPreferences().getBoolean("key_automaticmasquerading", false)
                        ? "ON"
                        : "OFF");
        mETP_stunserver
                .setSummary(mPS_main.getSharedPreferences().getString("key_stunserver", "--"));
        displayIntegerSummary("key_stunport", mETP_stunport, "3478");
        mETP_turnserver
                .setSummary(mPS_main.getSharedPreferences().getString("key_turnserver", "--"));
        displayIntegerSummary("key_turnport", mETP_turnport, "3478");
        mETP_turnlogin
                .setSummary(mPS_main.getSharedPreferences().getString("key_turnlogin", "--"));
        {
            // Show the password masked with one asterisk per character
            value = "";
            // Only the length of the stored password is read, so its characters never reach the
            // screen. A 6-character password gives "******", and no password gives an empty
            // summary.
            int len = mPS_main.getSharedPreferences()
                    .getString("key_turnpassword", "")
                    .length();
            while (len > 0) {
                len--;
                value = value.concat("*");
            }
            mETP_turnpassword.setSummary(value);
        }

        mCBP_ipv6.setSummary(
                mPS_main.getSharedPreferences().getBoolean("key_ipv6", false) ? "ON" : "OFF");

        value = mPS_main.getSharedPreferences().getString("key_protocol", "UDP");
        // compareToIgnoreCase accepts the four transport labels in any letter case, and the stored
        // spelling is what gets shown. Any other value, for example "SCTP", is displayed as "UDP"
        // without changing what is stored.
        if (value.compareToIgnoreCase("UDP") != 0
                && value.compareToIgnoreCase("TCP") != 0
                && value.compareToIgnoreCase("TLS (Accept all certificates)") != 0
                && value.compareToIgnoreCase("TLS (Verify certificates)") != 0) {
            mETP_transport.setSummary("UDP");
        } else {
            mETP_transport.setSummary(value);
        }
        displayIntegerSummary("key_interval", mETP_interval, "600");
        // An empty stored encryption value is shown as the RTP/AVP default rather than as a blank
        // line.
        value = mPS_main.getSharedPreferences().getString("key_encryption", "RTP/AVP");
        if (value.length() == 0)
            mETP_encryption.setSummary("RTP/AVP");
        else
            mETP_encryption.setSummary(value);
        displayIntegerSummary("key_dscp_sip", mETP_dscpsip, "0");

        // Same rule as encryption: an empty DTMF mode is displayed as telephone-event.
        value = mPS_main.getSharedPreferences().getString("key_dtmfmode", "telephone-event");
        if (value.length() == 0)
            mETP_dtmfmode.setSummary("telephone-event");
        else
            mETP_dtmfmode.setSummary(value);
    }

    /**
     * Reads the key as a string, using default_value when the key is absent, and puts it in the
     * summary unchanged. A null result clears the summary, and if setSummary throws, the default
     * is shown instead. Callers pass the same default they use elsewhere for that key.
     */
    private void displayIntegerSummary(String key, EditTextPreference preference,
            String default_value) {
        String value = mPS_main.getSharedPreferences().getString(key, default_value);
        if (value == null) {
            preference.setSummary(null);
        } else {
            try {
                preference.setSummary(value);
            } catch (Exception e) {
                preference.setSummary(default_value);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so this fragment receives change callbacks, and calls into the
        // activity, only while it is resumed.
        mPS_main.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPS_main.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The cast assumes the fragment is hosted by ActivitySettings. Each case first reports the
        // change through optimizePreferenceReset, then refreshes only the summary of the changed
        // key.
        ActivitySettings activity = (ActivitySettings) getActivity();
        // Keys not listed are ignored. The cases mirror the formatting done in onCreate, with the
        // same defaults.
        switch (key) {
            case "key_ringer_duration":
                activity.optimizePreferenceReset(3);
                displayIntegerSummary(key, mETP_ringerduration, "40");
                break;
            case "key_local_sip_port":
                activity.optimizePreferenceReset(1);
                displayIntegerSummary(key, mETP_localsipport, "0");
                break;
            case "key_rtp_port_range":
                activity.optimizePreferenceReset(2);
                // Same base-port formatting as in onCreate: "5000" would show "[5000:5080]", and
                // an unparsable value shows the default range.
                String value = mPS_main.getSharedPreferences()
                        .getString("key_rtp_port_range", "40100");
                try {
                    int intval = Integer.parseInt(value);
                    mETP_rtpportrange.setSummary("[" + intval + ":" + (intval + 80) + "]");
                } catch (Exception e) {
                    mETP_rtpportrange.setSummary("[40100:40180]");
                }
                break;

            case "key_identity":
                activity.optimizePreferenceReset(1);
                // The callback's sharedPreferences argument is the store the listener was
                // registered on, so reading it gives the value that just changed.
                mETP_identity.setSummary(sharedPreferences.getString(key, "--"));
                break;
            case "key_outboundproxy":
                activity.optimizePreferenceReset(1);
                mETP_outboundproxy.setSummary(sharedPreferences.getString(key, "--"));
                break;
            case "key_automaticmasquerading":
                activity.optimizePreferenceReset(1);
                mCBP_automasquerade.setSummary(
                        sharedPreferences.getBoolean(key, false) ? "ON" : "OFF");
                break;
            case "key_stunserver":
                activity.optimizePreferenceReset(2);
                mETP_stunserver.setSummary(sharedPreferences.getString(key, "--"));
                break;
            case "key_stunport":
                activity.optimizePreferenceReset(2);
                displayIntegerSummary(key, mETP_stunport, "3478");
                break;
            case "key_turnserver":
                activity.optimizePreferenceReset(2);
                mETP_turnserver.setSummary(sharedPreferences.getString(key, "--"));
                break;
            case "key_turnport":
                activity.optimizePreferenceReset(2);
                displayIntegerSummary(key, mETP_turnport, "3478");
                break;
            case "key_turnlogin":
                activity.optimizePreferenceReset(2);
                mETP_turnlogin.setSummary(sharedPreferences.getString(key, "--"));
                break;
            case "key_turnpassword":
                activity.optimizePreferenceReset(2);
                // Reuses the onCreate masking: for example, a 4-character password becomes "****".
                value = "";
                int len = sharedPreferences.getString("key_turnpassword", "").length();
                while (len > 0) {
                    len--;
                    value = value.concat("*");
                }
                mETP_turnpassword.setSummary(value);
                break;

            case "key_protocol":
                activity.optimizePreferenceReset(1);
                // Same four-label check as onCreate, so an unknown protocol value is displayed as
                // UDP.
                value = sharedPreferences.getString(key, "UDP");
                if (value.compareToIgnoreCase("UDP") != 0
                        && value.compareToIgnoreCase("TCP") != 0
                        && value.compareToIgnoreCase("TLS (Accept all certificates)") != 0
                        && value.compareToIgnoreCase("TLS (Verify certificates)") != 0) {
                    mETP_transport.setSummary("UDP");
                } else {
                    mETP_transport.setSummary(value);
                }
                break;
            case "key_interval":
                activity.optimizePreferenceReset(1);
                displayIntegerSummary(key, mETP_interval, "600");
                break;
            case "key_encryption":
                activity.optimizePreferenceReset(2);
                value = sharedPreferences.getString(key, "RTP/AVP");
                // An empty string falls back to the RTP/AVP label, matching onCreate.
                mETP_encryption.setSummary(value.length() == 0 ? "RTP/AVP" : value);
                break;
            case "key_dscp_sip":
                activity.optimizePreferenceReset(1);
                displayIntegerSummary(key, mETP_dscpsip, "0");
                break;

            case "key_dtmfmode":
                activity.optimizePreferenceReset(3);
                value = sharedPreferences.getString(key, "telephone-event");
                // An empty DTMF mode shows telephone-event, matching onCreate.
                mETP_dtmfmode.setSummary(value.length() == 0 ? "telephone-event" : value);
                break;
            case "key_ipv6":
                activity.optimizePreferenceReset(1);
                mCBP_ipv6.setSummary(
                        sharedPreferences.getBoolean(key, false) ? "ON" : "OFF");
                break;
        }
    }
}
