package com.beldanix.wizardpager.wizard.model;

/**
 * Listener of a wizard model: page data changes and changes of the page sequence (a branch choice).
 */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
