/*
 * Turns the rows of a call-log cursor into CallLogItem values and binds them to holders. Each bind
 * moves the shared cursor to its position and reads the address, direction, description and start
 * and end times. It then builds the details line and the direction icon, and decides whether the
 * row shows a day-group header. mContext is only set in onCreateViewHolder, so binding relies on
 * at least one holder having been created first. The first mNumberOfBoldEntry positions are shown
 * bold.
 */
package com.beldanix.calllogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.vbyantisip.R;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogViewHolder> {

    /**
     * Supplied by the caller; the adapter only moves its position and never closes or requeries
     * it, so the item count follows whatever the cursor holds.
     */
    private final Cursor mCursor;
    /**
     * Taken from the parent in onCreateViewHolder; used for strings and icons while binding.
     */
    private Context mContext;
    /**
     * Number of leading positions shown bold; 0 makes no row bold.
     */
    private int mNumberOfBoldEntry;

    public CallLogsAdapter(Cursor mCursor, int mNumberOfBoldEntry) {
        this.mCursor = mCursor;
        this.mNumberOfBoldEntry = mNumberOfBoldEntry;
    }

    /**
     * Splits whole seconds into minutes and a remainder, e.g. 125 s fills the long format with 2
     * and 5; below 60, e.g. 42 s, the short format gets 42.
     */
    private CharSequence formatDuration(long seconds) {
        if (seconds >= 60) {
            long minutes = seconds / 60;
            return mContext.getString(R.string.callDetailsDurationFormat, minutes,
                    seconds - minutes * 60);
        }
        return mContext.getString(R.string.callDetailsShortDurationFormat, seconds);
    }

    /**
     * Today means the same day of month and less than 24 hours before now. A call on the 5th at
     * 23:00, checked on the 5th at 23:30, passes; a call from the 5th of last month, checked on
     * the 5th, fails on the time gap.
     */
    private static boolean isToday(long start, Calendar curCal) {
        Calendar mCal = new GregorianCalendar();
        mCal.setTimeInMillis(start);
        return mCal.get( Calendar.DAY_OF_MONTH ) == curCal.get( Calendar.DAY_OF_MONTH )
                && (curCal.getTimeInMillis() - start) < DateUtils.DAY_IN_MILLIS;
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder callLogViewHolder, int position) {
        // The cursor is shared by every bind, so it must be repositioned each time; the header
        // check below moves it again.
        mCursor.moveToPosition(position);

        CallLogItem callLogItem = new CallLogItem();

        callLogItem.bold_display = ( position < mNumberOfBoldEntry );

        String isincoming = mCursor.getString(mCursor.getColumnIndex("isincoming"));
        String aor = mCursor.getString(mCursor.getColumnIndex("aor"));
        String description = mCursor.getString(mCursor.getColumnIndex("description"));

        AmsipLog.d("FragmentCallLog", "isincoming:" + isincoming + " aor:" + aor + " description:" + description);

        // Dates are stored as text holding epoch milliseconds; an end_date of 0 marks a call that
        // has no duration.
        long start = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("start_date")));
        long end = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("end_date")));

        callLogItem.aor = mCursor.getString(mCursor.getColumnIndex("aor"));


        Calendar curCal = new GregorianCalendar();
        long milliNow = curCal.getTimeInMillis();

        String info="";
        // "Recent" means the same day of month and under 24 h ago. It shows a relative span at
        // minute resolution. Older calls use a MEDIUM date and SHORT time. Recent calls are the
        // "today" group below.
        boolean today = isToday(start, curCal);
        if ( today ) {
            info = info.concat( DateUtils.getRelativeTimeSpanString(start, milliNow, DateUtils.MINUTE_IN_MILLIS) .toString() + " " );
        } else {
            info = info.concat( DateUtils.formatSameDayTime( start, milliNow, DateFormat.MEDIUM, DateFormat.SHORT).toString() + " ");
        }

        // With an end time, the duration is added in seconds, e.g. start 1000 and end 126000 give
        // 125 s, formatted from 2 and 5. Without one, the description is added instead, replaced
        // by the localized missed-call title when it equals the missed_call string.
        if ( end != 0 ) {
            info =  info.concat( "(" + formatDuration( (end - start)/1000 ) + ")" );
        } else {
            if ( mCursor.getString(mCursor.getColumnIndex("description")).equalsIgnoreCase( mContext.getString(R.string.missed_call) ) ) {
                info = info.concat(", " + mContext.getString( R.string.notification_missedCallTitle ) );
            } else {
                info = info.concat(", " + mCursor.getString(mCursor.getColumnIndex("description")) );
            }
        }

        callLogItem.detailsinfo = info;

        // An isincoming value of "0" means outgoing: green arrow when the call has an end time,
        // red when not. Any other value means incoming: blue when ended, red and labelled missed
        // when not.
        if ( mCursor.getString(mCursor.getColumnIndex("isincoming")).compareTo("0") == 0 ) {
            callLogItem.accessibility = (String) mContext.getText(R.string.type_outgoing);
            if ( end != 0 ) {
                callLogItem.res_call_type_icon = new IconicsDrawable(mContext).icon(GoogleMaterial.Icon.gmd_call_made).color(Color.GREEN).sizeDp(10);
            } else {
                callLogItem.res_call_type_icon = new IconicsDrawable(mContext).icon(GoogleMaterial.Icon.gmd_call_made).color(Color.RED).sizeDp(10);
            }
        } else {
            if ( end != 0 ) {
                callLogItem.accessibility = (String) mContext.getText(R.string.type_incoming);
                callLogItem.res_call_type_icon = new IconicsDrawable(mContext).icon(GoogleMaterial.Icon.gmd_call_received).color(Color.BLUE).sizeDp(10);
            } else {
                callLogItem.accessibility = (String) mContext.getText(R.string.type_missed);
                callLogItem.res_call_type_icon = new IconicsDrawable(mContext).icon(GoogleMaterial.Icon.gmd_call_received).color(Color.RED).sizeDp(10);
            }
        }

        // group today calls
        if ( today && position == 0) {
            callLogViewHolder.mDayGroupHeader.setVisibility(View.VISIBLE);
            callLogViewHolder.mDayGroupHeader.setText(R.string.call_log_header_today);
        } else if ( today ) {
            callLogViewHolder.mDayGroupHeader.setVisibility(View.GONE);
        } else {
            // rows are newest first: the "other" header goes on the first row, or on the one after
            // the last call of today
            boolean second_group_started = position > 0 && mCursor.moveToPosition(position - 1)
                    && !isToday(Long.parseLong(mCursor.getString(mCursor.getColumnIndex("start_date"))), curCal);
            // The previous row is only examined after every value of this row has been read,
            // because doing so leaves the cursor on position - 1. The "other" header shows on row
            // 0 and when the previous row is from today; it is hidden when the previous row is
            // also older.
            if ( second_group_started == false ) {
                callLogViewHolder.mDayGroupHeader.setVisibility(View.VISIBLE);
                callLogViewHolder.mDayGroupHeader.setText(R.string.call_log_header_other);
            } else
                callLogViewHolder.mDayGroupHeader.setVisibility(View.GONE);
        }

        // bind runs last, so the holder receives a fully built item.
        callLogViewHolder.bind(callLogItem);
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The context comes from the parent, so strings, icons and the inflated layout use its
        // theme and locale.
        mContext = viewGroup.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View rootView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.calllogs_list_item, viewGroup, false);

        return new CallLogViewHolder(rootView);
    }
}
