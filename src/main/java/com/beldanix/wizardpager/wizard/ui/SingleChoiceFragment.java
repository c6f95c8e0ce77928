/*
 * Fetches its page by the key in its arguments through the host's PageFragmentCallbacks and casts
 * it to SingleFixedChoicePage, which BranchPage extends. onCreateView lists the page's choices in
 * single-choice mode. onViewCreated checks the choice already stored, and a tap stores the tapped
 * choice and notifies the page, which for a BranchPage also reports a tree change.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.beldanix.vbyantisip.R;
import com.beldanix.wizardpager.wizard.model.SingleFixedChoicePage;

/**
 * Shows the choices of a SingleFixedChoicePage (or BranchPage); a tap stores the choice under "_".
 */
public class SingleChoiceFragment extends ListFragment {
    /**
     * The same argument name that create writes and onCreate reads.
     */
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private SingleFixedChoicePage mPage;

    public static SingleChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        SingleChoiceFragment fragment = new SingleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SingleChoiceFragment() {
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            // onCreate needs the host to find the page, so a host without PageFragmentCallbacks
            // fails right away.
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the key names a page that is not a SingleFixedChoicePage.
        mPage = (SingleFixedChoicePage) mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wz_fragment_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // The adapter is built on the page's own choice list, so the rows keep the order in which
        // the choices were added, and a position maps to the choice at that index.
        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, android.R.id.text1,
                mPage.getChoices()));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The list gets its adapter here, which clears any check, so the choice already made is
        // shown after that.
        super.onViewCreated(view, savedInstanceState);
        // For example, with choices A and B and B stored, indexOf gives 1 and that row is checked.
        // A null or unknown stored value gives -1, and nothing is checked.
        int selected = mPage.getChoices().indexOf(mPage.getData().getString(SingleFixedChoicePage.SIMPLE_DATA_KEY));
        if (selected >= 0) {
            getListView().setItemChecked(selected, true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so the fragment keeps no reference to a finished activity.
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The adapter item at the tapped position is the choice string itself, which is what the
        // page stores and what its isCompleted checks.
        mPage.getData().putString(SingleFixedChoicePage.SIMPLE_DATA_KEY,
                (String) getListAdapter().getItem(position));
        mPage.notifyDataChanged();
    }
}
