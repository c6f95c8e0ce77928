/*
 * Shows the outcome of a SIP connection check on a wizard page, with network connectivity in one
 * text view and SIP registration status in another. A connectivity receiver is registered in
 * onAttach and unregistered in onDetach, and it writes the network state into the internet view.
 * Registration events from the SIP service, subscribed through startSipTest, are posted to the UI
 * thread and written into the registration view. Text watchers added in onViewCreated copy each
 * view's text into the page's data bundle and notify the page, so whatever is shown becomes the
 * page's stored result. onCreate depends on onAttach having stored the callbacks first.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.OnAmsipEventListener;
import com.beldanix.vbyantisip.R;
import com.beldanix.wizardpager.wizard.model.ResultSipConnectionPage;

public class ResultSipConnectionFragment extends Fragment implements  OnAmsipEventListener {
    private static final String mTag = "ResultSipConnection";
    private static final String ARG_KEY = "key";

    /**
     * Host activity, set in onAttach and cleared in onDetach; onCreate uses it to look up this
     * fragment's page.
     */
    private PageFragmentCallbacks mCallbacks;
    private ResultSipConnectionPage mPage;
    /**
     * Written by the connectivity receiver; its watcher stores the text under the "internet" key.
     */
    private TextView mInternetView;
    /**
     * Written by showRegistration; its watcher stores the text under the "registration" key.
     */
    private TextView mRegistrationView;

    /**
     * Non-static inner class so it can reach the fragment's views, getString and isAdded(). It
     * keeps the last network it reported so that repeated broadcasts for an unchanged network are
     * skipped.
     */
    public class ConfigBroadcastReceiver extends BroadcastReceiver {
        private static final String mTag = "ConfigBroadcastReceiver";
        /**
         * Null when no network has been reported yet, or when the last report was a loss of
         * network.
         */
        public NetworkInfo previous_network = null;

        private ConfigBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can arrive while the fragment is not attached, and getString and the view
            // updates need an attached fragment, so such broadcasts are dropped.
            if (!isAdded()) {
                AmsipLog.e(mTag, "FRAGMENT IS NOT ATTACHED");
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo current_network = cm.getActiveNetworkInfo();
                    // Both null means there is still no network, so the no-network text is shown
                    // and the stored state is left unchanged.
                    if (current_network == null && previous_network == null) {
                        mInternetView.setText(R.string.nm_nonetworkavailable);
                        return;
                    } else if (previous_network != null) {
                        if (current_network == null) {
                            previous_network = null;
                            mInternetView.setText(R.string.nm_nonetworkavailable);
                            return;
                        } else if (current_network.toString().compareTo(previous_network.toString()) == 0) {
                            // not a real change of network! return.
                            return;
                        }
                    }

                    // Reaching here, current_network is non-null: either none was stored or it
                    // differs from the stored one, so it becomes the new previous network. For
                    // example, a connected Wi-Fi network shows OK followed by the Wi-Fi settings
                    // label, while a connected mobile network shows only OK.
                    if (current_network.getState() == NetworkInfo.State.CONNECTED) {
                        previous_network = current_network;
                        if (current_network.getType() == ConnectivityManager.TYPE_WIFI) {
                            mInternetView.setText(getString(android.R.string.ok) + " " + getString(R.string.wifi_settings));
                        } else {
                            mInternetView.setText(getString(android.R.string.ok));
                        }
                    } else {
                        // A network that is not yet connected is still remembered, so an identical
                        // repeat broadcast is skipped, and it shows the no-network text.
                        previous_network = current_network;
                        mInternetView.setText(R.string.nm_nonetworkavailable);
                    }
                }
            }
        }
    }
    /**
     * Created lazily in onResume or onAttach, whichever runs first. The same instance must reach
     * unregisterReceiver in onDetach.
     */
    private ConfigBroadcastReceiver configBroadcastReceiver;

    /**
     * Stores the page key in the arguments; onCreate reads it back to find its page.
     */
    public static ResultSipConnectionFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        ResultSipConnectionFragment fragment = new ResultSipConnectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ResultSipConnectionFragment() {
    }

    /**
     * Returns silently when no SIP service instance exists. Otherwise it restarts network
     * detection and subscribes this fragment to SIP events; onDetach removes that subscription.
     */
    public void startSipTest() {
        AmsipLog.i("WizardActivity", "startSipTest!!!!");
        AmsipServiceBase amsipService = AmsipServiceBase.getService();
        if (amsipService == null) {
            return;
        }
        amsipService.restartNetworkDetection();
        amsipService.addListener(this);
    }

    @Override
    public void notifyAppStatus(int level, int code, String message) {

    }

    /**
     * The view update is posted with runOnUiThread because the event may arrive off the UI thread.
     * When the fragment has no activity, the event is logged and dropped.
     */
    @Override
    public void onRegistrationEvent(int code, String status, int statusCode, String reason) {
        AmsipLog.i("WizardActivity", "onRegistrationEvent!");
        Activity pageActivity = getActivity();
        if (pageActivity == null) {
            AmsipLog.e(mTag, "pageActivity is null for onStatusAmsipCallEvent event?" );
            return;
        }

        pageActivity.runOnUiThread(() -> showRegistration(statusCode, reason));
    }

    /**
     * For example, statusCode 200 with reason "OK" displays as "200 OK", which the registration
     * watcher then saves into the page data.
     */
    private void showRegistration(int statusCode, String reason) {
        mRegistrationView.setText(statusCode + " " + reason);
    }

    @Override
    public void onAmsipEventCallNew(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallOtherRequestReceived(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallOtherAnswerReceived(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallRemove(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call) {

    }

    @Override
    public void onResume() {
        super.onResume();
        AmsipLog.i(mTag, "lifecycle: onResume");
        // Only creates the receiver if onAttach has not already done so; the receiver is not
        // registered here.
        if (configBroadcastReceiver == null){
            configBroadcastReceiver = new ConfigBroadcastReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AmsipLog.i(mTag, "lifecycle: onPause");
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        AmsipLog.i(mTag, "lifecycle: onAttach");
        super.onAttach(activity);

        // The page lookup in onCreate goes through these callbacks, so a host without them is
        // rejected at once.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
        if (configBroadcastReceiver == null){
            configBroadcastReceiver = new ConfigBroadcastReceiver();
        }

        // This registration is paired with unregisterReceiver in onDetach.
        IntentFilter connectivity_filter = new IntentFilter();
        connectivity_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(configBroadcastReceiver, connectivity_filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmsipLog.i(mTag, "lifecycle: onCreate");

        // Relies on onAttach having set mCallbacks and on the arguments written by create(). The
        // page returned for the key is cast to ResultSipConnectionPage.
        String key = getArguments().getString(ARG_KEY);
        mPage = (ResultSipConnectionPage) mCallbacks.onGetPage(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wzfrg_page_resultsipconnection, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        mInternetView = (TextView) rootView.findViewById(R.id.internet);
        mRegistrationView = (TextView) rootView.findViewById(R.id.registration);
        AmsipLog.i(mTag, "lifecycle: onCreateView");
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AmsipLog.i(mTag, "lifecycle: onCreateView2");
        // Every change to the network text is saved under "internet" and the page is notified, so
        // the model always holds the text currently on screen.
        mInternetView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable stores null under the key.
                mPage.getData().putString("internet", (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();
            }
        });

        // Mirrors the registration text into the page data under "registration" in the same way.
        mRegistrationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mPage.getData().putString("registration", (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();
            }
        });
    }

    /**
     * When the pager marks this page's menu as hidden, the soft keyboard is closed for this view's
     * window. Nothing happens before the view exists.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        View view = getView();
        if (view == null) {
            return;
        }

        if (mInternetView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDetach() {
        AmsipLog.i(mTag, "lifecycle: onDetach");
        // Undoes the receiver registration from onAttach and the listener added by startSipTest
        // before the callbacks are dropped.
        getActivity().unregisterReceiver(configBroadcastReceiver);
        AmsipServiceBase amsipService = AmsipServiceBase.getService();
        if (amsipService != null) {
           amsipService.removeListener(this);
        }

        mCallbacks = null;
        super.onDetach();
    }
}
