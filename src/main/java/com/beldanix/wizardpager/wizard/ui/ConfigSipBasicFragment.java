/*
 * Binds six EditTexts to six page data keys, pairing them by array index. The page is fetched by
 * the key in the arguments, through the host activity's PageFragmentCallbacks, in onCreate.
 * onCreateView finds the fields and fills them from the data, and onViewCreated then adds the
 * watchers, so the first fill writes nothing back. After that, every text change stores one key
 * and notifies the page. Calling update later pushes the data into the fields again.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.beldanix.vbyantisip.R;
import com.beldanix.wizardpager.wizard.model.ConfigSipBasicPage;
import com.beldanix.wizardpager.wizard.model.Page;

/**
 * The SIP account page: one field per page data key. Typing writes the field into the page data;
 * update() reloads the fields after WizardActivity wrote a provider's defaults into the data.
 */
public class ConfigSipBasicFragment extends Fragment {
    private static final String ARG_KEY = "key";

    /**
     * FIELD_IDS and FIELD_KEYS are parallel arrays: index i pairs a view with its data key, so
     * both must keep the same length and order.
     */
    private static final int[] FIELD_IDS = {
            R.id.wz_username, R.id.wz_password, R.id.wz_domain,
            R.id.wz_protocol, R.id.wz_stun, R.id.wz_outbound_proxy};
    private static final String[] FIELD_KEYS = {
            ConfigSipBasicPage.USERNAME_DATA_KEY, ConfigSipBasicPage.PASSWORD_DATA_KEY,
            ConfigSipBasicPage.DOMAIN_DATA_KEY, ConfigSipBasicPage.PROTOCOL_DATA_KEY,
            ConfigSipBasicPage.STUN_DATA_KEY, ConfigSipBasicPage.OUTBOUND_PROXY_DATA_KEY};

    private PageFragmentCallbacks mCallbacks;
    private Page mPage;
    private EditText[] mFields;

    /**
     * The key is passed in the arguments rather than a field, because Android recreates fragments
     * through the empty constructor and keeps only the arguments.
     */
    public static ConfigSipBasicFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        ConfigSipBasicFragment fragment = new ConfigSipBasicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ConfigSipBasicFragment() {
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, because onCreate needs the host to look the page up.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having set mCallbacks. A key that names no page leaves mPage null,
        // and onCreateView then fails.
        mPage = mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wzfrg_page_configsipbasic, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        mFields = new EditText[FIELD_IDS.length];
        for (int i = 0; i < FIELD_IDS.length; i++) {
            mFields[i] = (EditText) rootView.findViewById(FIELD_IDS[i]);
        }
        // Runs before any watcher exists, so these setText calls do not write to the data or call
        // notifyDataChanged.
        update();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int i = 0; i < mFields.length; i++) {
            // The key is copied into a final local, so each watcher keeps the key of its own
            // field.
            final String key = FIELD_KEYS[i];
            mFields[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A null Editable stores null under the key. The page's isCompleted treats
                    // that the same as an empty field.
                    mPage.getData().putString(key, (editable != null) ? editable.toString() : null);
                    // Notifies on every edit, so the model's listener sees each keystroke.
                    mPage.notifyDataChanged();
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so the fragment keeps no reference to an activity that is gone.
        mCallbacks = null;
    }

    /**
     * Shows the page data in the fields. Before the view exists there is nothing to update; the
     * view is filled from the data when it is created.
     */
    public void update() {
        // Null until onCreateView has run.
        if (mFields == null) {
            return;
        }
        for (int i = 0; i < mFields.length; i++) {
            // Once the watchers are attached, each setText fires afterTextChanged. That stores the
            // same value again and notifies once per field, six times in all. A missing key gives
            // null, which the EditText shows as empty text.
            mFields[i].setText(mPage.getData().getString(FIELD_KEYS[i]));
        }
    }
}
