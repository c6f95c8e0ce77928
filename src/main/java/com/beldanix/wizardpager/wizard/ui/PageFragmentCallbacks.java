package com.beldanix.wizardpager.wizard.ui;

import com.beldanix.wizardpager.wizard.model.Page;

/**
 * Implemented by the activity hosting the page fragments: gives a fragment its page by key.
 */
public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
