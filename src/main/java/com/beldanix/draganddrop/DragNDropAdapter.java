/*
 * Shows a reorderable list of codec names, each row with a checkbox whose state is read from and
 * written to the default shared preferences under a per-codec key. getView maps each codec name to
 * a preference key and a default enabled state, and a click on a row's checkbox stores the new
 * state at once. The string list handed in by the caller is reordered by onDrop and shrunk by
 * onRemove, and the rows are shown in the list's order.
 */
package com.beldanix.draganddrop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldanix.amsip.AmsipLog;

import java.util.ArrayList;

public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

    /**
     * The caller's list, held by reference; drops and removals edit it in place, so the caller
     * sees the new order.
     */
    private ArrayList<String> mContent;

    private SharedPreferences mConfiguration;

    private LayoutInflater mInflater;

    /**
     * Resource ids for the row layout, its checkbox and its text view, fixed at construction and
     * used by getView for every row.
     */
    private int mCheckboxIds, mIds, mLayouts;

    public DragNDropAdapter(Context context, ArrayList<String> mContent) {
        init(context, android.R.layout.simple_list_item_1, android.R.id.text1, android.R.id.checkbox, mContent);
    }

    public DragNDropAdapter(Context context, int layouts, int ids, int checkbox_ids,
            ArrayList<String> mContent) {
        init(context, layouts, ids, checkbox_ids, mContent);
    }

    private void init(Context context, int layouts, int ids, int checkbox_ids,
            ArrayList<String> mContent) {
        this.mConfiguration = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        this.mInflater = LayoutInflater.from(context);
        this.mIds = ids;
        this.mCheckboxIds = checkbox_ids;
        this.mLayouts = layouts;
        this.mContent = mContent;
    }

    @Override
    public int getCount() {
        return mContent.size();
    }

    @Override
    public String getItem(int position) {
        return mContent.get(position);
    }

    /**
     * Ids are positions, so after a drop an item's id changes with its place in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Persists the checkbox's checked state under the codec's key at click time; apply writes the
     * change asynchronously.
     */
    private void saveCodecState(final String key, final ViewHolder holder, final View v) {
        final SharedPreferences.Editor editor = mConfiguration.edit();
        editor.putBoolean(key, holder.checkbox.isChecked());
        editor.apply();
        AmsipLog.i("DragNDropAdapter", "codec state: " + key + " ->" + holder.checkbox.isChecked());
    }

    public static class ViewHolder {
        public CheckBox checkbox;

        public TextView text;

        private ViewHolder() {}
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String key = null;

        // The holder is cached as the row's tag, so a recycled row skips the findViewById lookups.
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mLayouts, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(mIds);
            holder.checkbox = (CheckBox) convertView.findViewById(mCheckboxIds);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String codec = mContent.get(position);

        holder.text.setText(codec);

        // Matching is case-insensitive and decides both key and default. For example, "opus/48000"
        // maps to key_audiocodec_opus and is shown checked while nothing is stored yet, while a
        // codec without the default flag starts unchecked.
        boolean defaultState = false;

        if (codec.equalsIgnoreCase("SILK/16000")) {
            key =  "key_audiocodec_silkwb";
        } else if (codec.equalsIgnoreCase("OPUS/48000")) {
            key =  "key_audiocodec_opus";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("iSAC/16000")) {
            key =  "key_audiocodec_isac16";
        } else if (codec.equalsIgnoreCase("speex/16000")) {
            key =  "key_audiocodec_speex16";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("g722/8000")) {
            key =  "key_audiocodec_g722";
        } else if (codec.equalsIgnoreCase("SILK/8000")) {
            key =  "key_audiocodec_silknb";
        } else if (codec.equalsIgnoreCase("speex/8000")) {
            key =  "key_audiocodec_speex8";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("iLBC/8000")) {
            key =  "key_audiocodec_ilbc";
        } else if (codec.equalsIgnoreCase("gsm/8000")) {
            key =  "key_audiocodec_gsm";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("PCMU/8000")) {
            key =  "key_audiocodec_pcmu";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("PCMA/8000")) {
            key =  "key_audiocodec_pcma";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("g729/8000")) {
            key =  "key_audiocodec_g729";
        } else if (codec.equalsIgnoreCase("VP8/90000")) {
            key = "key_videocodec_vp8";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("VP9/90000")) {
            key = "key_videocodec_vp9";
        } else if (codec.equalsIgnoreCase("H264/90000")) {
            key = "key_videocodec_h264";
            defaultState = true;
        } else if (codec.equalsIgnoreCase("H263-1998/90000")) {
            key = "key_videocodec_h2631998";
        } else if (codec.equalsIgnoreCase("MP4V-ES/90000")) {
            key = "key_videocodec_mp4v";
        } else if (codec.equalsIgnoreCase("H263/90000")) {
            key = "key_videocodec_h263";
        } else if (codec.equalsIgnoreCase("XVP9/90000")) {
            key = "key_videocodec_xvp9";
        } else {
            AmsipLog.e("DragNDropAdapter", "unknown codec from preference: " + codec);
        }

        final boolean currentCodecState = mConfiguration.getBoolean(key, defaultState);

        holder.checkbox.setChecked(currentCodecState);

        // This effectively-final copy lets the lambda capture the key. The listener is replaced on
        // every bind, so a recycled row saves under its current codec's key, not a previous one's.
        final String codecKey = key;

        holder.checkbox.setOnClickListener(v -> saveCodecState(codecKey, holder, v));

        return convertView;
    }

    @Override
    public void onRemove(int which) {
        // Out-of-range indexes are ignored instead of throwing.
        if (which < 0 || which >= mContent.size())
            return;

        mContent.remove(which);
    }

    @Override
    public void onDrop(int from, int to) {
        // The item is removed and then inserted, so 'to' is an index into the list after removal.
        // For example, [A,B,C,D] from 1 to 3: removing B gives [A,C,D], and inserting at 3 gives
        // [A,C,D,B].
        final String temp = mContent.get(from);

        mContent.remove(from);
        mContent.add(to, temp);
    }

}
