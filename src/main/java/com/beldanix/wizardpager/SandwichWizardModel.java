/*
 * Defines the setup wizard as one required branch page whose single choice leads through picking a
 * provider, entering a SIP account and testing the connection. The base constructor calls
 * onNewRootPages, so the tree is built once, when the model is created. This works because the
 * base constructor stores mContext before making that call.
 */
package com.beldanix.wizardpager;

import android.content.Context;

import com.beldanix.vbyantisip.R;
import com.beldanix.wizardpager.wizard.model.AbstractWizardModel;
import com.beldanix.wizardpager.wizard.model.BranchPage;
import com.beldanix.wizardpager.wizard.model.ConfigSipBasicPage;
import com.beldanix.wizardpager.wizard.model.Page;
import com.beldanix.wizardpager.wizard.model.ResultSipConnectionPage;
import com.beldanix.wizardpager.wizard.model.SingleFixedChoicePage;

import java.util.Collections;
import java.util.List;

/**
 * The setup wizard's pages. WizardActivity.saveWizardData works by position: the branch page (0),
 * the provider choice (1), the SIP account (2) and the connection test (3), then the review.
 * The provider labels are the names saveWizardData matches.
 */
public class SandwichWizardModel extends AbstractWizardModel {
    public SandwichWizardModel(Context context) {
        // The context passed up here is what the base constructor stores in mContext before the
        // pages are built.
        super(context);
    }

    @Override
    protected List<Page> onNewRootPages() {
        // singletonList makes the root list immutable, so the tree always has exactly one root
        // page. The provider and account pages must be filled in, while the connection test
        // carries no such requirement.
        return Collections.<Page>singletonList(new BranchPage(this, mContext.getString(R.string.wz_title_setup))
                .addBranch(mContext.getString(R.string.wz_choice_sip_account),
                        new SingleFixedChoicePage(this, mContext.getString(R.string.wz_title_provider))
                                .setChoices("beldanix", mContext.getString(R.string.other_server),
                                        "freephonie", "ovh", "iptel", "pbxes", "sip2sip", "ekiga",
                                        "linphone", "sipsorcery", "voiptalk", "ippi", "getonsip",
                                        "pennytel", "future-nine", "btcvoip", "comvoz", "12voip",
                                        "actionvoip", "calleasy", "cheapvoip", "dialnow", "easyvoip",
                                        "freecall", "freevoipdeal", "internetcalls", "intervoip",
                                        "justvoip", "jumblo", "lowratevoip", "nonoh", "netappel",
                                        "poivy", "powervoip", "rynga", "sipdiscount", "smartvoip",
                                        "smsdiscount", "smslisto", "sparvoip", "voipbuster",
                                        "voipbusterpro", "voipcheap.co.uk", "voipcheap.com",
                                        "voipdiscount", "voipgain", "voipraider", "voipstunt",
                                        "voipwise", "voipyo", "voipzoom", "webcalldirect")
                                .setRequired(true),
                        new ConfigSipBasicPage(this, mContext.getString(R.string.wz_title_sip_account))
                                .setRequired(true),
                        new ResultSipConnectionPage(this, mContext.getString(R.string.wz_title_connection)))
                .setRequired(true));
    }
}
