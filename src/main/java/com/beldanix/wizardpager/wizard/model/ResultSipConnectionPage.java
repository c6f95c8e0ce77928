package com.beldanix.wizardpager.wizard.model;

import androidx.fragment.app.Fragment;

import com.beldanix.wizardpager.wizard.ui.ResultSipConnectionFragment;

import java.util.ArrayList;

/**
 * Shows the network state and the registration result of the saved account. The fragment copies
 * both texts into the data under "internet" and "registration".
 */
public class ResultSipConnectionPage extends Page {
    public static final String INTERNET_DATA_KEY = "internet";
    public static final String REGISTRATION_DATA_KEY = "registration";

    public ResultSipConnectionPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return ResultSipConnectionFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(INTERNET_DATA_KEY, mData.getString(INTERNET_DATA_KEY), getKey(), 0));
        dest.add(new ReviewItem(REGISTRATION_DATA_KEY, mData.getString(REGISTRATION_DATA_KEY), getKey(), 0));
    }
}
