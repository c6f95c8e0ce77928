/*
 * Keeps, in the order they were added, one list of pages for each choice, and shows each choice
 * through the inherited choice list. findByKey searches this page and then the pages of every
 * branch, whether chosen or not. flattenCurrentPageSequence appends this page and then only the
 * pages of the choice now stored. A data change is reported to the listener as a tree change too,
 * because a new choice can swap the pages that follow.
 */
package com.beldanix.wizardpager.wizard.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A single choice page where each choice leads to its own pages. Changing the choice changes the
 * page sequence.
 */
public class BranchPage extends SingleFixedChoicePage {
    /**
     * A LinkedHashMap keeps the branches in the order addBranch put them, so findByKey searches
     * them in that order.
     */
    private Map<String, List<Page>> mBranches = new LinkedHashMap<String, List<Page>>();

    public BranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /**
     * Adding the same choice twice lists it twice among the choices, but the map keeps only the
     * pages of the later call.
     */
    public BranchPage addBranch(String choice, Page... pages) {
        mChoices.add(choice);
        mBranches.put(choice, Arrays.asList(pages));
        return this;
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }
        for (List<Page> pages : mBranches.values()) {
            for (Page page : pages) {
                Page found = page.findByKey(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        // With no choice made yet, getString gives null, which matches no branch, so only this
        // page is appended.
        List<Page> pages = mBranches.get(mData.getString(SIMPLE_DATA_KEY));
        if (pages != null) {
            for (Page page : pages) {
                page.flattenCurrentPageSequence(dest);
            }
        }
    }

    @Override
    public void notifyDataChanged() {
        // The tree change is reported before the data change, so the listener learns of the new
        // sequence first.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }
}
