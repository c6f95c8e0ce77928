package com.beldanix.vbyantisip;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipServiceBase;

import java.util.List;

/**
 * The settings: one header per settings screen. Each change tells optimizePreferenceReset which
 * account group it belongs to (1 main, 2 secondary, 3 other, 4 voice); when the user leaves, the
 * service's account reloads those groups, and a change of the main group registers again.
 */
public class ActivitySettings extends PreferenceActivity {
    private static final Class<?>[] FRAGMENTS = {FragmentSipSettings.class, FragmentSipOptionalSettings.class,
            FragmentMediaAudioSettings.class, FragmentMediaAdvancedAudioSettings.class, FragmentMediaVideoSettings.class,
            FragmentMediaAdvancedVideoSettings.class, FragmentCodecsVideoSettings.class, FragmentOtherSettings.class,
            FragmentOtherAdvancedSettings.class};
    private static final int[] TITLES = {R.string.settings_sip_account, R.string.settings_sip_optional,
            R.string.settings_media_audio, R.string.settings_media_advanced_audio, R.string.settings_media_video,
            R.string.settings_media_advanced_video, R.string.settings_codecs_video, R.string.settings_other,
            R.string.settings_other_advanced};

    /** One bit per account group that changed; kept when the activity is recreated (rotation). */
    private int mChangedGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mChangedGroups = savedInstanceState.getInt("changed_groups");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("changed_groups", mChangedGroups);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        for (int i = 0; i < FRAGMENTS.length; i++) {
            Header header = new Header();
            header.titleRes = TITLES[i];
            header.fragment = FRAGMENTS[i].getName();
            target.add(header);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        for (Class<?> fragment : FRAGMENTS) {
            if (fragment.getName().equals(fragmentName)) {
                return true;
            }
        }
        return false;
    }

    public void optimizePreferenceReset(int level) {
        mChangedGroups |= 1 << level;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            reloadChangedGroups();
        }
    }

    private void reloadChangedGroups() {
        AmsipServiceBase service = AmsipServiceBase.getService();
        if (service == null || mChangedGroups == 0) {
            return;
        }
        AmsipAccount account = service.getAccount();
        if ((mChangedGroups & (1 << 2)) != 0) {
            account.OnloadPreferenceSecondary(this);
        }
        if ((mChangedGroups & (1 << 3)) != 0) {
            account.OnloadPreferenceOther(this);
        }
        if ((mChangedGroups & (1 << 4)) != 0) {
            account.OnloadPreferenceVoice(this);
        }
        if ((mChangedGroups & (1 << 1)) != 0) {
            // reloads the main group from the preferences and registers with it
            service.restartNetworkDetection();
        }
        mChangedGroups = 0;
    }
}
