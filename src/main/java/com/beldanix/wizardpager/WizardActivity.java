/*
 * Runs a step-by-step account setup wizard. A model supplies the ordered list of pages, and a
 * ViewPager shows one fragment per page plus a final review screen. A step strip and previous/next
 * buttons drive navigation between them. The activity and its adapter share the page list and a
 * cut-off index. Whenever pages change, the cut-off is recomputed so the pager never shows pages
 * past the first required page that isn't completed. Pressing next onto certain pager positions
 * either fills in server defaults on the login page or writes the entered account into the default
 * shared preferences and starts a connection test.
 */
package com.beldanix.wizardpager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.vbyantisip.R;
import com.beldanix.wizardpager.wizard.model.AbstractWizardModel;
import com.beldanix.wizardpager.wizard.model.BranchPage;
import com.beldanix.wizardpager.wizard.model.ConfigSipBasicPage;
import com.beldanix.wizardpager.wizard.model.ModelCallbacks;
import com.beldanix.wizardpager.wizard.model.Page;
import com.beldanix.wizardpager.wizard.model.SingleFixedChoicePage;
import com.beldanix.wizardpager.wizard.ui.ConfigSipBasicFragment;
import com.beldanix.wizardpager.wizard.ui.PageFragmentCallbacks;
import com.beldanix.wizardpager.wizard.ui.ResultSipConnectionFragment;
import com.beldanix.wizardpager.wizard.ui.ReviewFragment;
import com.beldanix.wizardpager.wizard.ui.StepPagerStrip;

import java.util.List;

/**
 * Serves as the callback target for page fragments, the review fragment and the model, and as the
 * click listener for both bottom buttons, so every navigation decision passes through this class.
 */
public class WizardActivity extends FragmentActivity
        implements PageFragmentCallbacks,
        ReviewFragment.Callbacks,
        ModelCallbacks,
        View.OnClickListener {
    private ViewPager mPager;
    private MyPagerAdapter mPagerAdapter;
    /**
     * Set when the user jumps back from the review screen to edit one page; it makes next return
     * straight to review and is cleared by any ordinary page change.
     */
    private boolean mEditingAfterReview;
    private AbstractWizardModel mWizardModel;
    /**
     * One-shot flag that lets a programmatic page change skip the listener's reset of
     * mEditingAfterReview.
     */
    private boolean mConsumePageSelectedEvent;
    private Button mNextButton;
    private Button mPrevButton;
    /**
     * Snapshot of the model's page order, refreshed only in onPageTreeChanged and read by the
     * adapter, the cut-off calculation and the bottom bar.
     */
    private List<Page> mCurrentPageSequence;
    private StepPagerStrip mStepPagerStrip;
    /**
     * Default shared preferences of the application, where the account fields are written when the
     * pager reaches position 3.
     */
    private SharedPreferences mConfiguration;

    /**
     * Set only when the adapter creates these fragments through getItem, so they can be null; the
     * code that uses them checks for null first.
     */
    private ConfigSipBasicFragment configSipBasicFragment;
    private ResultSipConnectionFragment resultSipConnectionFragment;

    private static final String LOG_TAG = "WizardActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The model is built before super.onCreate so it already exists if fragments restored by
        // super.onCreate ask for pages through onGetPage or onGetModel.
        mWizardModel = new SandwichWizardModel(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wz_activity_main);
        if (savedInstanceState != null) {
            // Restores page data saved by onSaveInstanceState under the same "model" key.
            mWizardModel.load(savedInstanceState.getBundle("model"));
        }
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mWizardModel.registerListener(this);
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mStepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        mStepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                goToPage(position);
            }
        });

        mNextButton = (Button) findViewById(R.id.next_button);
        mPrevButton = (Button) findViewById(R.id.prev_button);

        // Every page change keeps the strip in step, but only changes not flagged by
        // onEditScreenAfterReview end edit-after-review mode.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mStepPagerStrip.setCurrentPage(position);

                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false;
                    return;
                }

                mEditingAfterReview = false;
                updateBottomBar();
            }
        });

        mNextButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);

        // Builds the initial page sequence and cut-off before the first bottom-bar update, which
        // reads both.
        onPageTreeChanged();
        updateBottomBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the model no longer calls back into a destroyed activity.
        mWizardModel.unregisterListener(this);
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return mWizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String key) {
        // Searches from the end of the sequence and stops at the first match, so if keys repeat,
        // the last page with that key is shown.
        for (int i = mCurrentPageSequence.size() - 1; i >= 0; i--) {
            if (mCurrentPageSequence.get(i).getKey().equals(key)) {
                // The flag is set before setCurrentItem so the page listener consumes this change
                // and keeps mEditingAfterReview true; updateBottomBar then shows the review label.
                mConsumePageSelectedEvent = true;
                mEditingAfterReview = true;
                mPager.setCurrentItem(i);
                updateBottomBar();
                break;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Only required pages can move the cut-off, so edits to optional pages skip the adapter
        // refresh.
        if (page.isRequired()) {
            if (recalculateCutOffPage()) {
                mPagerAdapter.notifyDataSetChanged();
                updateBottomBar();
            }
        }
    }

    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        // The strip counts one step more than the sequence, for the review screen at the end.
        mStepPagerStrip.setPageCount(mCurrentPageSequence.size() + 1); // + 1 = review step
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    private void updateBottomBar() {
        // A position equal to the sequence size is the review screen, because the adapter places
        // it after the last page.
        int position = mPager.getCurrentItem();
        if (position == mCurrentPageSequence.size()) {
            mNextButton.setText(R.string.finish);
            mNextButton.setBackgroundResource(R.drawable.wz_finish_background);
        } else {
            mNextButton.setText(mEditingAfterReview
                    ? R.string.review
                    : R.string.next);
            mNextButton.setBackgroundResource(R.drawable.wz_selectable_item_background);
            TypedValue v = new TypedValue();
            // Resolves the theme's medium text appearance so the next button's text style is reset
            // after its background is swapped.
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            mNextButton.setTextAppearance(this, v.resourceId);
            // Next is disabled on the cut-off page, the first required page still incomplete; with
            // cut-off 2, next is off at position 2 but on at 0 and 1.
            mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
        }

        // Previous is made invisible rather than gone on the first page, so the layout keeps its
        // space.
        mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == mPrevButton) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else if (view == mNextButton) {
            // On the review screen next acts as finish and closes the activity without calling
            // saveWizardData.
            if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
                finish();
            } else {
                if (mEditingAfterReview) {
                    // In edit-after-review mode next jumps to the last item the adapter exposes,
                    // which is the review screen once all required pages are complete.
                    mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1); // next page
                    // saveWizardData runs after the pager moved, so it sees the new position;
                    // pressing next on page 1 calls it with position 2.
                    saveWizardData();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBundle("model", mWizardModel.save());
    }

    private void goToPage(int position) {
        // Clamps a strip tap to the last item the adapter currently exposes, so tapping a step
        // past the cut-off lands on the cut-off page instead.
        int pos = Math.min(mPagerAdapter.getCount() - 1, position);
        if (mPager.getCurrentItem() != pos) {
            mPager.setCurrentItem(pos);
        }
    }

    /**
     * Returns true only when the cut-off changed, so callers refresh the adapter only then.
     */
    private boolean recalculateCutOffPage() {
        // Cut off the pager adapter at first required page that isn't completed
        int cutOffPage = mCurrentPageSequence.size() + 1;
        // With four pages where page 1 is required and incomplete, the cut-off is 1; when every
        // required page is complete it stays at 5, the size plus one, which lets the review screen
        // show.
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        if (mPagerAdapter.getCutOffPage() != cutOffPage) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }

        return false;
    }

    private void saveWizardData() {
        AmsipLog.i(LOG_TAG, "List page current position: " + mPager.getCurrentItem());
        // Acts only when the pager has just landed on position 2 or 3; any other position returns
        // without doing anything.
        if (mPager.getCurrentItem() == 3 || mPager.getCurrentItem() == 2) {
            int i;
            Page pageSingleFixedChoice = null;
            // Looks for the first single-choice page that is not a branch page; its answer names
            // the server the user picked.
            for (i = 0; i < mCurrentPageSequence.size(); i++) {
                Page page = mCurrentPageSequence.get(i);
                AmsipLog.i(LOG_TAG, "List page key: " + page.getKey());
                if (!(page instanceof BranchPage)) {
                    if (page instanceof SingleFixedChoicePage) {
                        AmsipLog.i(LOG_TAG, "Found SingleFixedChoicePage");
                        pageSingleFixedChoice = page;
                        break;
                    }
                }
            }
            // Without such a page, reaching position 2 only restarts network detection on a
            // background thread, and nothing is saved at either position.
            if (pageSingleFixedChoice == null) {
                if (mPager.getCurrentItem() == 2) {
                    new Thread(() -> {
                        AmsipServiceBase amsip = AmsipServiceBase.getService();
                        // The service may not be running, in which case the restart is skipped.
                        if (amsip == null) return;
                        amsip.restartNetworkDetection();
                    }).start();
                }
                return;
            }

            Page pageSip = null;
            // Both steps below need the login page, whose data bundle receives the defaults and
            // supplies the credentials.
            for (i = 0; i < mCurrentPageSequence.size(); i++) {
                Page page = mCurrentPageSequence.get(i);
                AmsipLog.i(LOG_TAG, "List page key: " + page.getKey());
                if (page instanceof ConfigSipBasicPage) {
                    AmsipLog.i(LOG_TAG, "Found ConfigSipBasicPage");
                    pageSip = page;
                    break;
                }
            }
            if (pageSip == null) {
                AmsipLog.i(LOG_TAG, "missing login page");
                return;
            }
            // At position 2 this fills the login page's bundle with defaults for the chosen
            // server; at position 3 the code further down saves the account instead.
            if (mPager.getCurrentItem() == 2) {
                // Baseline values used when a branch leaves a field untouched: UDP transport and
                // no STUN server, test URI or outbound proxy.
                String domain = "getonsip.com";
                String protocol = "UDP";
                String stun = null;
                String testsip = null;
                String outboundProxy = null;

                // The chosen server is read under the "_" key of the choice page's bundle; a null
                // value leaves the domain null with TCP.
                String server = pageSingleFixedChoice.getData().getString("_");
                if (server != null) {

                    // Matching is case-insensitive. Most known names set only the domain and
                    // transport, and a few also set a STUN server, a test URI or an outbound
                    // proxy.
                    if (server.equalsIgnoreCase("beldanix")) {
                        domain = "sip.vendor.example";
                        protocol = "TLS (Verify certificates)";
                        testsip = "sip:echo@sip.vendor.example";
                        outboundProxy = "sip.vendor.example:9091";
                        stun = "stun.vendor.example";
                    } else if (server.equalsIgnoreCase(getString(R.string.other_server))) {
                        domain = "";
                        protocol = "TCP";
                    } else if (server.equalsIgnoreCase("freephonie")) {
                        domain = "freephonie.net";
                        stun = null;
                    } else if (server.equalsIgnoreCase("ovh")) {
                        domain = "sip.ovh.net";
                        stun = null;
                    } else if (server.equalsIgnoreCase("iptel")) {
                        domain = "iptel.org";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("pbxes")) {
                        domain = "pbxes.org";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("sip2sip")) {
                        domain = "sip2sip.info";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("ekiga")) {
                        domain = "ekiga.net";
                        protocol = "TCP";
                        testsip = "sip:500@ekiga.net";
                        stun = "stun.ekiga.net";
                    } else if (server.equalsIgnoreCase("linphone")) {
                        domain = "sip.linphone.org";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("sipsorcery")) {
                        domain = "sipsorcery.com";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voiptalk")) {
                        domain = "voiptalk.org";
                        stun = null;
                    } else if (server.equalsIgnoreCase("ippi")) {
                        domain = "ippi.fr";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("getonsip")) {
                        domain = "getonsip.com";
                        protocol = "TCP";
                        outboundProxy = "sip.onsip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("pennytel")) {
                        domain = "incoming.pennytel.com";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("future-nine")) {
                        domain = "incoming.future-nine.com";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("btcvoip")) {
                        domain = "btcvoip.com";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("comvoz")) {
                        domain = "ssc01.comvoz.com";
                        protocol = "TCP";
                        stun = null;
                    } else if (server.equalsIgnoreCase("12voip")) {
                        domain = "sip.12voip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("actionvoip")) {
                        domain = "sip.actionvoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("calleasy")) {
                        domain = "sip.calleasy.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("cheapvoip")) {
                        domain = "sip.cheapvoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("dialnow")) {
                        domain = "sip.dialnow.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("easyvoip")) {
                        domain = "sip.easyvoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("freecall")) {
                        domain = "sip.freecall.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("freevoipdeal")) {
                        domain = "sip.freevoipdeal.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("internetcalls")) {
                        domain = "sip.internetcalls.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("intervoip")) {
                        domain = "sip.intervoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("justvoip")) {
                        domain = "sip.justvoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("jumblo")) {
                        domain = "sip.jumblo.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("lowratevoip")) {
                        domain = "sip.lowratevoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("nonoh")) {
                        domain = "sip.nonoh.net";
                        stun = null;
                    } else if (server.equalsIgnoreCase("netappel")) {
                        domain = "sip.netappel.fr";
                        stun = null;
                    } else if (server.equalsIgnoreCase("poivy")) {
                        domain = "sip.poivy.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("powervoip")) {
                        domain = "sip.powervoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("rynga")) {
                        domain = "sip.rynga.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("sipdiscount")) {
                        domain = "sip.sipdiscount.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("smartvoip")) {
                        domain = "sip.smartvoip.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("smsdiscount")) {
                        domain = "sip.smsdiscount.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("smslisto")) {
                        domain = "sip.smslisto.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("sparvoip")) {
                        domain = "sip.sparvoip.de";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipbuster")) {
                        domain = "sip.voipbuster.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipbusterpro")) {
                        domain = "sip.voipbusterpro.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipcheap.co.uk")) {
                        domain = "sip.voipcheap.co.uk";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipcheap.com")) {
                        domain = "sip.voipcheap.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipdiscount")) {
                        domain = "sip.voipdiscount.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipgain")) {
                        domain = "sip.voipgain.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipraider")) {
                        domain = "sip.voipraider.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipstunt")) {
                        domain = "sip.voipstunt.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipwise")) {
                        domain = "sip.voipwise.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipyo")) {
                        domain = "sip.voipyo.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("voipzoom")) {
                        domain = "sip.voipzoom.com";
                        stun = null;
                    } else if (server.equalsIgnoreCase("webcalldirect")) {
                        domain = "sip.webcalldirect.com";
                        stun = null;
                    } else {
                        domain = server;
                        protocol = "TCP";
                        stun = null;
                    }
                } else {
                    domain = server;
                    protocol = "TCP";
                }
                Bundle b = pageSip.getData();
                // Null values are stored too, so fields the chosen branch leaves unset overwrite
                // earlier entries in the bundle.
                b.putString("domain", domain);
                b.putString("protocol", protocol);
                b.putString("stun", stun);
                b.putString("testsipuri", testsip);
                b.putString("outbound proxy", outboundProxy);
                pageSip.notifyDataChanged();

                // Because getItemPosition returns POSITION_NONE for non-primary fragments, this
                // refresh recreates them so they read the updated bundle.
                mPagerAdapter.notifyDataSetChanged();
                pageSip.notifyDataChanged();

                // If the login fragment has been created, it is asked to refresh its fields;
                // otherwise only a log line is written.
                if (configSipBasicFragment != null) {
                    AmsipLog.i(LOG_TAG, "Updating!!!");
                    configSipBasicFragment.update();
                } else {
                    AmsipLog.i(LOG_TAG, "NOT Updated!!!");
                }
                return;
            }

            // At position 3 the login page's bundle, holding the defaults plus the user's input,
            // is copied into the default shared preferences.
            Bundle b = pageSip.getData();
            String username = b.getString("username");
            String password = b.getString("pasword");
            String domain = b.getString("domain");
            String protocol = b.getString("protocol");
            String stun = b.getString("stun");
            String identity = null;
            String outboundproxy = b.getString("outbound proxy");

            // For the same domain used as the baseline at position 2, the identity becomes a SIP
            // URI built from the entered username, and the stored username gets a fixed prefix in
            // front of it.
            if (domain != null && domain.equalsIgnoreCase("getonsip.com")) {
                identity = "sip:" + username + "@getonsip.com";
                username = "getonsip_" + username;
            }
            SharedPreferences.Editor e = mConfiguration.edit();
            e.putString("key_domain", domain);
            e.putString("key_username", username);
            e.putString("key_password", password);
            e.putString("key_protocol", protocol);
            // Identity, outbound proxy and STUN are written only when non-empty, so earlier stored
            // values for those keys otherwise stay. Domain, username, password and protocol are
            // always written, even when null.
            if (!TextUtils.isEmpty(identity))
                e.putString("key_identity", identity);
            if (!TextUtils.isEmpty(outboundproxy))
                e.putString("key_outboundproxy", outboundproxy);
            if (!TextUtils.isEmpty(stun)) {
                e.putString("key_stunserver", stun);
            }
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the test started next already sees the new values.
            e.apply();

            // Any exception from starting the test is logged and swallowed, so the wizard keeps
            // going.
            try {
                if (resultSipConnectionFragment != null) {
                    resultSipConnectionFragment.startSipTest();
                }
            } catch (Exception exce) {
                AmsipLog.e(LOG_TAG, "NOT EXPECTED?? resultSipConnectionFragment.startSipTest");
            }
            AmsipLog.i(LOG_TAG, "account saved");
        }

    }

    /**
     * Exposes one fragment per page plus the review fragment, truncated at the cut-off page held
     * in mCutOffPage.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Starts at 0 and is set by recalculateCutOffPage; a negative value passed to
         * setCutOffPage means no limit.
         */
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            // Any position at or past the sequence size yields the review screen, which getCount
            // allows only at index size.
            if (position >= mCurrentPageSequence.size()) {
                return new ReviewFragment();
            }

            Fragment f = mCurrentPageSequence.get(position).createFragment();
            // Keeps references to the login and connection-result fragments so saveWizardData can
            // refresh the form and start the test.
            if (f instanceof ConfigSipBasicFragment) {
                configSipBasicFragment = (ConfigSipBasicFragment) f;
                AmsipLog.i(LOG_TAG, "Found configSipBasicFragment");
            }
            if (f instanceof ResultSipConnectionFragment) {
                resultSipConnectionFragment = (ResultSipConnectionFragment) f;
                AmsipLog.i(LOG_TAG, "Found resultSipConnectionFragment");
            }
            return f;
        }

        /**
         * Because every fragment except the primary one reports POSITION_NONE,
         * notifyDataSetChanged destroys and recreates them, so changes to the page sequence or
         * page data show up.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // TODO: be smarter about this
            if (object == mPrimaryItem) {
                // Re-use the current fragment (its position never changes)
                return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembers the shown fragment so getItemPosition can keep it across refreshes.
            mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            // Guards against calls made before onPageTreeChanged first fills the sequence.
            if (mCurrentPageSequence == null) {
                return 0;
            }
            // Shows pages up to and including the cut-off, capped at all pages plus review. With
            // six pages, cut-off 2 gives 3 items, and cut-off 7 gives 7 items, the last being
            // review at index 6.
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size() + 1);
        }

        public void setCutOffPage(int cutOffPage) {
            if (cutOffPage < 0) {
                // A negative cut-off becomes no limit, so getCount falls back to the full length.
                cutOffPage = Integer.MAX_VALUE;
            }
            mCutOffPage = cutOffPage;
        }

        public int getCutOffPage() {
            return mCutOffPage;
        }
    }
}
