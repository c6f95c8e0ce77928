/*
 * Presents the SIP account screen (domain, username, password and push-notification toggle) and
 * keeps each summary in step with the stored value. onCreate fills the summaries, and it forces
 * the push flag off and disables its checkbox unless the stored domain contains the push
 * provider's domain string. When the domain changes while the fragment is resumed,
 * onSharedPreferenceChanged checks its form and may warn in a dialog. It then sets the push flag
 * and starts LookupBestProxy in the background. That task asks AmsipTask for the domain's
 * preferred transport and writes it to key_protocol in the default SharedPreferences.
 */
package com.beldanix.vbyantisip;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipTask;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;

public class FragmentSipSettings extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String mTag = "FragmentSipSettings";

    private PreferenceScreen mPS_main = null;
    private EditTextPreference mETP_domain;
    private EditTextPreference mETP_username;
    private EditTextPreference mETP_password;

    private CheckBoxPreference mCBP_use_push_notification;

    /**
     * The dialog only informs: both buttons have empty handlers, and setCancelable(false) means
     * back or an outside tap cannot dismiss it. The stored value is not altered here.
     */
    private void FixSetting(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_info_outline)
                .color(Color.DKGRAY)
                .sizeDp(48));
        builder.setTitle(getString(R.string.invalid_setting));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_sip_account);

        mPS_main = getPreferenceScreen();

        mETP_domain = (EditTextPreference) mPS_main.findPreference("key_domain");
        mETP_username = (EditTextPreference) mPS_main.findPreference("key_username");
        mETP_password = (EditTextPreference) mPS_main.findPreference("key_password");

        mCBP_use_push_notification =
                (CheckBoxPreference) mPS_main.findPreference("key_use_push_notification");

        //VALUES
        String value = mPS_main.getSharedPreferences().getString("key_domain", "--");
        // value keeps the stored domain for the push check below. An absent key yields "--", which
        // does not match the provider domain.
        mETP_domain.setSummary(value);

        mETP_username.setSummary(
                mPS_main.getSharedPreferences().getString("key_username", "--"));

        // Show the password masked with one asterisk per character
        String stars = "";
        int len = mPS_main.getSharedPreferences().getString("key_password", "").length();
        while (len > 0) {
            len--;
            stars = stars.concat("*");
        }
        mETP_password.setSummary(stars);

        // Push notifications are only available for this provider's domains
        if (value.contains("pushprovider.example")) {
            mCBP_use_push_notification.setSummary(
                    mPS_main.getSharedPreferences().getBoolean("key_use_push_notification", false)
                            ? "ON"
                            : "OFF");
            mCBP_use_push_notification.setEnabled(true);
        } else {
            // This write happens before onResume registers the listener, so it does not trigger
            // onSharedPreferenceChanged. apply saves it asynchronously.
            final SharedPreferences.Editor prefs = mPS_main.getSharedPreferences().edit();
            prefs.putBoolean("key_use_push_notification", false);
            mCBP_use_push_notification.setSummary("OFF");
            mCBP_use_push_notification.setEnabled(false);
            prefs.apply();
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
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ((ActivitySettings) getActivity()).optimizePreferenceReset(1);
        // Every change, whatever the key, has already been reported to the hosting
        // ActivitySettings with the same argument before this per-key handling.
        switch (key) {
            case "key_domain":
                String value = sharedPreferences.getString(key, "--");

                // Example: " Example.com" trims and lower-cases to "example.com", which differs
                // from the stored text, so the invalid-domain dialog appears. "localhost" has no
                // dot and also triggers it. The else-if chain shows at most one dialog per change,
                // and processing continues either way.
                if (value.length() > 0) {
                    String new_value = value.trim().toLowerCase();
                    if (value.equals(new_value) == false)
                        FixSetting(getString(R.string.invalid_domain));
                    else if (new_value.contains(".") == false)
                        FixSetting(getString(R.string.invalid_domain));
                    else if (new_value.contains(" "))
                        FixSetting(getString(R.string.invalid_domain));

                    // The summary shows the normalized form, while the stored value stays exactly
                    // as typed.
                    mETP_domain.setSummary(new_value);
                    // Writing the push flag from inside the listener makes SharedPreferences call
                    // this listener again for key_use_push_notification when the flag actually
                    // changes. That reruns that case and reports to the activity once more.
                    final SharedPreferences.Editor prefs = sharedPreferences.edit();
                    if (new_value.contains("pushprovider.example")) {
                        prefs.putBoolean("key_use_push_notification", true);
                        mCBP_use_push_notification.setSummary("ON");
                        mCBP_use_push_notification.setEnabled(true);
                    } else {
                        prefs.putBoolean("key_use_push_notification", false);
                        mCBP_use_push_notification.setSummary("OFF");
                        mCBP_use_push_notification.setEnabled(false);
                    }
                    prefs.apply();
                    // A new task is started for each domain change. It receives the normalized
                    // domain and holds the activity only weakly.
                    LookupBestProxy lookup =
                            new LookupBestProxy((ActivitySettings) getActivity());
                    lookup.execute(new_value);
                } else {
                    mETP_domain.setSummary("--");
                }
                break;
            case "key_username":
                value = sharedPreferences.getString(key, "--");
                // Example: "Bob" normalizes to "bob", which differs from the stored text, so the
                // invalid-username dialog appears. An absent key yields "--", which is shown as
                // is.
                if (value.length() > 0) {
                    String new_value = value.trim().toLowerCase();
                    if (value.equals(new_value) == false)
                        FixSetting(getString(R.string.invalid_username));
                    else if (new_value.contains(" "))
                        FixSetting(getString(R.string.invalid_username));
                    mETP_username.setSummary(new_value);
                } else {
                    mETP_username.setSummary("--");
                }
                break;
            case "key_password":
                // Same masking as onCreate: one asterisk per stored character, and empty when
                // there is no password.
                value = "";
                int len = sharedPreferences.getString("key_password", "").length();
                while (len > 0) {
                    len--;
                    value = value.concat("*");
                }
                mETP_password.setSummary(value);
                break;

            case "key_use_push_notification":
                mCBP_use_push_notification.setSummary(
                        sharedPreferences.getBoolean(key, false) ? "ON" : "OFF");
                break;
        }
    }

    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Looks up the domain's preferred SIP transport and stores it as the protocol setting.
     */
    public static class LookupBestProxy extends AsyncTask<String, String, String> {

        /**
         * Weak, so a lookup still running after the settings screen closes does not keep the
         * activity alive. get() then returns null.
         */
        private WeakReference<ActivitySettings> activityReference;

        // only retain a weak reference to the activity
        public LookupBestProxy(ActivitySettings context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            try {
                String domain = params[0];
                // getAmsipTask may return null. In that case nothing is written and only the two
                // progress values are logged.
                AmsipTask a = AmsipTask.getAmsipTask();
                publishProgress("10");
                if (a != null) {
                    String result = a.amoptionenumlookup(domain, null, null);
                    // Results of ten characters or fewer leave key_protocol unchanged. Otherwise
                    // the first '|'-separated field decides the transport.
                    if (result != null && result.length() > 10) {
                        AmsipLog.i(mTag, "we have a result: " + result);
                        String results[] = result.split("\\|");
                        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activityReference.get()).edit();
                        // Any service other than plain TCP or UDP falls back to verified TLS
                        String protocol = "TLS (Verify certificates)";
                        // Example: "SIP+D2U|..." gives UDP and "SIP+D2T|..." gives TCP.
                        // "SIPS+D2T", or any other first field, keeps the TLS default.
                        if (0 != results[0].compareToIgnoreCase("SIPS+D2T")) {
                            if (0 == results[0].compareToIgnoreCase("SIP+D2T"))
                                protocol = "TCP";
                            else if (0 == results[0].compareToIgnoreCase("SIP+D2U"))
                                protocol = "UDP";
                        }
                        prefs.putString("key_protocol", protocol);
                        prefs.apply();
                    }
                }
                publishProgress("100");
            } catch (Exception e) {
                // Any exception from the lookup, or from getting preferences after the activity
                // has been released, lands here and is only logged. The task then returns null,
                // and onPostExecute does nothing with it.
                AmsipLog.e(mTag, "activy is probably over" + e);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {
            // Runs on the main thread for each publishProgress call. It only logs "10" and then
            // "100", and no view is updated.
            AmsipLog.i(mTag, "progress for lookup: " + progress[0]);
        }

        @Override
        public void onPostExecute(String finalResult) {
        }
    }
}
