/*
 * Lists a summary of the answers across the wizard's current page sequence and lets the user jump
 * back to edit one of them. The fragment subscribes to the model in onAttach and rebuilds the
 * review list whenever page data or the page tree changes. The inner adapter reads that list to
 * render title and value rows. Tapping a row reports that item's page key to the host activity.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.beldanix.vbyantisip.R;
import com.beldanix.wizardpager.wizard.model.AbstractWizardModel;
import com.beldanix.wizardpager.wizard.model.ModelCallbacks;
import com.beldanix.wizardpager.wizard.model.Page;
import com.beldanix.wizardpager.wizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviewFragment extends ListFragment implements ModelCallbacks {
    private ReviewAdapter mReviewAdapter;

    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    /**
     * Replaced as a whole on every model change and shared by the adapter and the click handler,
     * where the list position indexes into it.
     */
    private List<ReviewItem> mCurrentReviewItems;

    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks");
        }

        mCallbacks = (Callbacks) activity;
        // The listener is registered and the list built here, before onCreate creates the adapter,
        // which is why onPageDataChanged checks the adapter for null.
        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
        onPageTreeChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReviewAdapter = new ReviewAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wz_fragment_page, container, false);
        TextView textView = (TextView) rootView.findViewById(android.R.id.title);
        textView.setText(R.string.review);
        textView.setTextColor(getResources().getColor(R.color.step_pager_selected_last_tab_color));

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        setListAdapter(mReviewAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        // Stops model notifications; the reference to the model itself is kept.
        mWizardModel.unregisterListener(this);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The row position maps directly into the sorted list, so the third row reports the page
        // key of the third item after sorting.
        mCallbacks.onEditScreenAfterReview(mCurrentReviewItems.get(position).getPageKey());
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Ignores which page changed and gathers the items again from every page in the current
        // sequence.
        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
        for (Page currentPage : mWizardModel.getCurrentPageSequence()) {
            currentPage.getReviewItems(reviewItems);
        }
        // Collections.sort is stable, so items with equal weight keep their page order. For
        // example, weights 2, 1, 2 become 1, 2, 2, with the two weight-2 items still in their
        // original order.
        Collections.sort(reviewItems, (a, b) -> Integer.compare(a.getWeight(), b.getWeight()));

        mCurrentReviewItems = reviewItems;
        if (mReviewAdapter != null) {
            mReviewAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onPageTreeChanged() {
        onPageDataChanged(null);
    }

    public class ReviewAdapter extends BaseAdapter {
        private ReviewAdapter() {
        }

        @Override
        public int getCount() {
            return mCurrentReviewItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentReviewItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from each item's hashCode, and hasStableIds tells the list that these ids
            // stay constant.
            return mCurrentReviewItems.get(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Reuses a recycled row when one is given; all rows share one layout, which matches
            // getViewTypeCount returning 1.
            if (view == null) {
                view = inflater.inflate(R.layout.wz_list_item_review, container, false);
            }

            ReviewItem reviewItem = mCurrentReviewItems.get(position);
            String displayValue = reviewItem.getDisplayValue();
            // A null or empty value shows the literal "(None)" instead of a blank line.
            if (TextUtils.isEmpty(displayValue)) {
                displayValue = "(None)";
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(reviewItem.getTitle());
            ((TextView) view.findViewById(android.R.id.text2)).setText(displayValue);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Every item has the same kind of view, so we tell the view recycler
            // that we only need 1
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }
}
