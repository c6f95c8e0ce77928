package com.beldanix.vbyantisip;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.beldanix.amsip.AmsipCallLogManagerSQLite;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.calllogs.CallLogsAdapter;
import com.beldanix.widgets.EmptyRecyclerView;

/**
 * History screen: the call log, newest first, through CallLogsAdapter. The log is read again
 * each time the screen resumes, so a call that just ended shows. This fragment owns the cursor
 * and closes it when the list is reloaded or the view goes away.
 */
public class FragmentCallLog extends Fragment {
    private static final String mTag = "FragmentCallLog";

    private EmptyRecyclerView mCallLogListView;
    private AmsipCallLogManagerSQLite mCallLogManager;
    private Cursor mCursor;

    public FragmentCallLog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calllog_list, container, false);
        mCallLogListView = (EmptyRecyclerView) view.findViewById(R.id.rv_calllog_list);
        mCallLogListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCallLogListView.setEmptyView(view.findViewById(R.id.emptyCallLog));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroyView() {
        mCallLogListView.setAdapter(null);
        closeCursor();
        if (mCallLogManager != null) {
            mCallLogManager.close();
            mCallLogManager = null;
        }
        super.onDestroyView();
    }

    private void reload() {
        Cursor previous = mCursor;
        mCursor = null;
        try {
            if (mCallLogManager == null) {
                mCallLogManager = new AmsipCallLogManagerSQLite(getActivity());
            }
            mCursor = mCallLogManager.getCallLogs();
        } catch (Exception e) {
            AmsipLog.e(mTag, "cannot read the call log: " + e);
        }
        // A new adapter each time, on the new cursor.
        mCallLogListView.setAdapter(mCursor != null ? new CallLogsAdapter(mCursor, 0) : null);
        if (previous != null) {
            previous.close();
        }
    }

    private void closeCursor() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
