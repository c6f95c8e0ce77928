/*
 * Holds a list of choices, and the chosen one as a string in the page data. SingleChoiceFragment
 * shows the list and writes the choice. The page is complete once a non-empty choice is stored,
 * and it gives one review line: its title and the choice.
 */
package com.beldanix.wizardpager.wizard.model;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.beldanix.wizardpager.wizard.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A page where one of a fixed list of choices is picked. The selected choice is stored under the
 * key "_".
 */
public class SingleFixedChoicePage extends Page {
    public static final String SIMPLE_DATA_KEY = "_";

    protected List<String> mChoices = new ArrayList<String>();

    public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /**
     * Appends to the choices already there, so a second call adds more choices and keeps any
     * duplicates.
     */
    public SingleFixedChoicePage setChoices(String... choices) {
        mChoices.addAll(Arrays.asList(choices));
        return this;
    }

    public List<String> getChoices() {
        // Returns the page's own list, not a copy, so a change made through it changes the page's
        // choices.
        return mChoices;
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey(), 0));
    }

    @Override
    public boolean isCompleted() {
        // Null, when nothing is chosen, and the empty string both count as not completed.
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }
}
