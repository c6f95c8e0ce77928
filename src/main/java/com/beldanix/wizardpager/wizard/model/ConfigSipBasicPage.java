package com.beldanix.wizardpager.wizard.model;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.beldanix.wizardpager.wizard.ui.ConfigSipBasicFragment;

import java.util.ArrayList;

/**
 * The SIP account page. WizardActivity fills "domain", "protocol", "stun", "testsipuri" and
 * "outbound proxy" from the chosen provider; the user types the rest. The password key is spelled
 * "pasword", as WizardActivity reads it.
 */
public class ConfigSipBasicPage extends Page {
    public static final String USERNAME_DATA_KEY = "username";
    public static final String PASSWORD_DATA_KEY = "pasword";
    public static final String DOMAIN_DATA_KEY = "domain";
    public static final String PROTOCOL_DATA_KEY = "protocol";
    public static final String STUN_DATA_KEY = "stun";
    public static final String OUTBOUND_PROXY_DATA_KEY = "outbound proxy";

    public ConfigSipBasicPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return ConfigSipBasicFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(USERNAME_DATA_KEY, mData.getString(USERNAME_DATA_KEY), getKey(), 0));
        dest.add(new ReviewItem(DOMAIN_DATA_KEY, mData.getString(DOMAIN_DATA_KEY), getKey(), 0));
        dest.add(new ReviewItem(PROTOCOL_DATA_KEY, mData.getString(PROTOCOL_DATA_KEY), getKey(), 0));
        dest.add(new ReviewItem(STUN_DATA_KEY, mData.getString(STUN_DATA_KEY), getKey(), 0));
        dest.add(new ReviewItem(OUTBOUND_PROXY_DATA_KEY, mData.getString(OUTBOUND_PROXY_DATA_KEY), getKey(), 0));
    }

    /** An account needs at least a user name, a password and a domain. */
    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(USERNAME_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(PASSWORD_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(DOMAIN_DATA_KEY));
    }
}
