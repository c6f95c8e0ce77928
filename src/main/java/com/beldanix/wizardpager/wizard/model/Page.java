package com.beldanix.wizardpager.wizard.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the wizard. Its values live in a Bundle; the page's fragment writes them and calls
 * notifyDataChanged so that the model's listeners see them. The title is also the page key.
 */
public abstract class Page {
    protected ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    private String mTitle;
    private boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public String getKey() {
        return mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public Bundle getData() {
        return mData;
    }

    /** Replaces the data, for instance with the state saved by the model. */
    public void resetData(Bundle data) {
        mData = data;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    /** A page without a value to fill is always completed. */
    public boolean isCompleted() {
        return true;
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    /** This page, or the page with this key among the pages it leads to, or null. */
    public Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    /** Appends this page and the pages that currently follow from it. */
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);
}
