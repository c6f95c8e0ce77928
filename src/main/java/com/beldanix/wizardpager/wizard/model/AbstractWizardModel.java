package com.beldanix.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The page tree of a wizard. Subclasses build the root pages; the model relays every page's
 * changes to its listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;

    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    private List<Page> mRootPages;

    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPages = onNewRootPages();
    }

    protected abstract List<Page> onNewRootPages();

    @Override
    public void onPageDataChanged(Page page) {
        for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(mListeners)) {
            listener.onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(mListeners)) {
            listener.onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        for (Page page : mRootPages) {
            Page found = page.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The pages the current branch choices lead through, in order. */
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> sequence = new ArrayList<Page>();
        for (Page page : mRootPages) {
            page.flattenCurrentPageSequence(sequence);
        }
        return sequence;
    }

    /** Restores the page data stored by save, each page's under its key. */
    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            Page page = findByKey(key);
            if (page != null) {
                page.resetData(savedValues.getBundle(key));
            }
        }
    }

    public Bundle save() {
        Bundle bundle = new Bundle();
        // Only the pages of the current branches are kept.
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }
}
